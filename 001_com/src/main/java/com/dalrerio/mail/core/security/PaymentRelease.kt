package com.dalrerio.mail.core.security

/**
 * Who can confirm a payment release on this device: a confirmation is only
 * accepted from the register owner or an admin-added signer, and only when
 * THEIR OWN code verifies.
 */
object PaymentRelease {

    /**
     * The reason a confirmation by [name] with [code] must be refused, or null
     * if it may proceed. The code is checked against the named person and
     * nobody else.
     */
    fun verify(
        held: HoldStore.Held,
        name: String,
        code: String,
        owner: String,
        ownerCheck: (String) -> Boolean,
        signers: ReleaseSigners,
    ): String? {
        val who = name.trim()
        if (who.isEmpty()) return "Choose who you are."

        // Two-person control: someone who already confirmed cannot also complete it.
        val alreadyConfirmed = held.calls.any {
            // Names match trimmed and case-insensitively, so a different spelling or spacing of
            // the same name still counts as the one who confirmed.
            it.outcome == HoldStore.Outcome.CONFIRMED && it.by.trim().equals(who, ignoreCase = true)
        }
        if (alreadyConfirmed) {
            return "$who has already confirmed. A different person must check and " +
                "release it, with the code from their own phone."
        }

        // Only the digit count is checked here. Spaces or dashes in the code don't count toward
        // the six.
        val typed = code.filter { it.isDigit() }
        if (typed.length != 6) {
            return "Type the 6-digit code from $who's authenticator app."
        }

        // A blank owner never matches, so only signers can confirm then. The owner match wins even
        // when the same name is also a signer.
        val asOwner = owner.isNotBlank() && who.equals(owner.trim(), ignoreCase = true)
        val authorised = when {
            asOwner -> true
            signers.has(who) -> true
            else -> false
        }
        // Refusing here means a name that isn't allowed never has a code tested.
        if (!authorised) {
            return "$who can't confirm payments on this device. The admin adds people " +
                "under Security › Payment release."
        }

        // The code is tested only against the chosen person, so another person's valid code fails.
        val valid = if (asOwner) ownerCheck(code) else signers.check(who, code)
        return if (valid) null
        else "That code is wrong or was used already. Type the code $who's " +
            "authenticator app shows now."
    }

    /**
     * The people who may confirm here, for the picker: the owner (if set) and
     * the added signers, without case-insensitive duplicates.
     */
    fun people(owner: String, signers: ReleaseSigners): List<String> =
        (listOfNotNull(owner.trim().takeIf { it.isNotEmpty() }) + signers.names())
            .distinctBy { it.lowercase() }
}
