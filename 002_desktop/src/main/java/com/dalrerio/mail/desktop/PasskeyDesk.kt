package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Access
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.security.MailboxPasskey
import java.text.DateFormat
import java.util.Date
import java.util.UUID

/**
 * The desktop passkey desk: this PC's own lock key (held in the vault),
 * import of mailbox passkeys, and the audit trail for governed deletion.
 * Every passkey is checked by [MailboxPasskey] before it touches the
 * account list.
 */
object PasskeyDesk {

    private const val DEVICE_KEY = "device-pass-key"
    private const val OFFICE_KEY = "office-pass-key"

    /** Whether the current plan allows passkeys; false if that can't be read. */
    fun on(): Boolean = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.PASSKEYS)
    }.getOrDefault(false)

    /** This PC's lock key, created once on first use. */
    private val key: MailboxPasskey.StoredKey by lazy {
        // A failed vault read, or a stored value that doesn't split into exactly two dot-separated
        // parts, makes a new pair that replaces whatever was stored.
        val saved = runCatching { Accounts.vault.get(DEVICE_KEY) }.getOrNull()
            ?.split('.')?.takeIf { it.size == 2 }
        val pair = saved?.let { it[0] to it[1] } ?: run {
            val made = MailboxPasskey.StoredKey.newPair()
            Accounts.vault.put(DEVICE_KEY, "${made.first}.${made.second}")
            made
        }
        MailboxPasskey.StoredKey(pair.first, pair.second)
    }

    /** The office this PC chose on its first passkey import. */
    val trustedOfficeKey: String?
        get() = runCatching { Accounts.vault.get(OFFICE_KEY) }.getOrNull()

    /** The request text sent to the office to get a passkey for this PC. */
    fun joinText(): String {
        val email = Accounts.all().firstOrNull { it.access == null }?.email ?: ""
        return "Please add me to our Contoso office.\n\nName: ${AppData.user.ifBlank { "[your name]" }}" +
            "\nEmail: ${email.ifBlank { "[your work email]" }}\nPosition: [position]\n\n" +
            MailboxPasskey.deviceKeyBlock(key.publicKey())
    }

    sealed class Step {
        data class Done(val message: String) : Step()
        data class Problem(val why: String) : Step()
        data class ConfirmOffice(val keyCode: String, val company: String) : Step()
    }

    /**
     * Try to install a passkey. The first import happens in two steps
     * so a stranger's key never becomes trusted silently.
     */
    fun install(text: String, trustNew: Boolean = false): Step {
        // Read once, so the check and the first-contact decision below both use the same trusted
        // office.
        val trusted = trustedOfficeKey
        // Any exception thrown while checking becomes an Invalid result, so a bad passkey is
        // reported as a Problem and never escapes as an error.
        val result = runCatching {
            MailboxPasskey.check(
                text = text,
                deviceCode = LicenceState.deviceCode,
                key = key,
                trustedOfficeKey = trusted,
                now = MailEngine.trustedNow().toLong(),
            )
        }.getOrElse { MailboxPasskey.Check.Invalid("This passkey couldn't be opened on this PC.") }

        if (result is MailboxPasskey.Check.Invalid) return Step.Problem(result.reason)
        result as MailboxPasskey.Check.Ok

        // With no trusted office, the first call stops here. The caller confirms the key code and
        // calls again with trustNew = true, and only then is the office stored.
        if (trusted == null && !trustNew) {
            // First contact: the office must be confirmed before any
            // of it is believed. Return its key code for that.
            return Step.ConfirmOffice(
                MailboxPasskey.keyCode(result.officeKey),
                result.pass.company,
            )
        }
        val pass = result.pass
        val m = pass.mailbox

        // Does this PC already carry a mailbox this pass could renew?
        val all = Accounts.all()
        // Matching by pass id comes first, then by email ignoring case. A renewal can therefore
        // find its mailbox even if the address changed case.
        val existing = all.firstOrNull { it.access?.passId == pass.id }
            ?: all.firstOrNull { it.email.equals(m.email, ignoreCase = true) }
        val heldAccess = existing?.access
        // A held access with a blank officeKey skips the office comparison.
        if (heldAccess != null) {
            // Only the same office (by key) may renew its own mailbox;
            // a stranger's valid pass addressed to the same email is
            // refused, never merged.
            if (heldAccess.officeKey.isNotBlank() &&
                !MailboxPasskey.samePublicKey(heldAccess.officeKey, result.officeKey)
            ) {
                return Step.Problem("This passkey wasn't made by the office that gave ${m.email}.")
            }
            // A different pass for the same mailbox is a renewal, and
            // renewals are only for passes that last longer.
            if (heldAccess.passId != pass.id && heldAccess.expiresAt >= pass.expiresAt) {
                return Step.Problem("A passkey for ${m.email} that lasts as long is already installed.")
            }
            // Only an identical pass id reaches this line. A different pass that doesn't outlast
            // the held one (for example held 100 against new 100) was already refused above, and
            // new 101 renews.
            if (heldAccess.passId == pass.id) {
                return Step.Problem("This passkey is already installed.")
            }
        }

        // Trust the office on the first import.
        if (trusted == null) Accounts.vault.put(OFFICE_KEY, result.officeKey)

        // An unknown provider name falls back to CUSTOM instead of failing the install.
        val provider = runCatching { Provider.valueOf(m.provider) }
            .getOrDefault(Provider.CUSTOM)
        val account = Account(
            id = existing?.id ?: UUID.randomUUID().toString(),
            provider = provider,
            label = existing?.takeIf { it.access != null }?.label
                ?: ("${pass.company.ifBlank { m.email }}: ${m.email.substringBefore('@')}"),
            email = m.email,
            imapHost = m.imapHost,
            imapPort = m.imapPort,
            smtpHost = m.smtpHost,
            smtpPort = m.smtpPort,
            access = Access(
                passId = pass.id,
                company = pass.company,
                issuer = pass.issuedBy.ifBlank { "your administrator" },
                expiresAt = pass.expiresAt,
                canDelete = pass.canDelete,
                officeKey = result.officeKey,
            ),
        )
        // This runs before add, so MailEngine is told to forget this id before the new settings
        // and password are stored.
        MailEngine.forget(account.id)
        Accounts.add(account, result.password)

        // Log the install in this PC's own records; failures are ignored.
        runCatching {
            AppData.records.append("SEC", AppData.user, mapOf(
                "event" to if (heldAccess != null)
                    "Mailbox passkey renewed" else "Mailbox passkey installed",
                "mailbox" to m.email,
                "passkey" to pass.id,
                "canDelete" to pass.canDelete.toString(),
                "until" to pass.expiresAt.toString(),
            ))
        }

        // The expiry is shown in the default locale's date style.
        val until = DateFormat.getDateInstance()
            .format(Date(result.pass.expiresAt))
        return Step.Done(
            buildString {
                append(
                    if (heldAccess != null) "Passkey renewed: ${m.email} until $until."
                    else "${m.email} added by passkey, until $until."
                )
                if (!pass.canDelete) append(" Deleting is turned off by the Director.")
            },
        )
    }

    /** Whether messages may be deleted from the account; true unless its passkey forbids it. */
    fun canDelete(accountId: String?): Boolean =
        Accounts.all().firstOrNull { it.id == accountId }?.access?.canDelete ?: true

    const val NO_DELETE = "Deleting is turned off for this company mailbox by the Director."

    /**
     * Record deletions from passkey-governed mailboxes in this PC's own
     * records; failures are ignored.
     */
    fun auditDelete(items: List<MessageSummary>) {
        // Only mailboxes with passkey access are recorded. Deletions elsewhere leave no entry.
        items.filter { s -> Accounts.all().firstOrNull { it.id == s.accountId }?.access != null }
            .forEach { m ->
                runCatching {
                    AppData.records.append("MDL", AppData.user, mapOf(
                        "mailbox" to m.accountLabel,
                        "folder" to m.folder,
                        "subject" to m.subject,
                        "from" to m.from,
                        "sent" to m.date.toString(),
                        "messageId" to m.messageId,
                    ))
                }
            }
    }
}
