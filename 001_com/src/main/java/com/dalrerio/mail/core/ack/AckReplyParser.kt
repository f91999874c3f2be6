package com.dalrerio.mail.core.ack

/**
 * Reads a recipient's reply and decides whether it names the request they were asked to confirm.
 *
 * The reference is extracted from anywhere in the text, and a different known request's reference
 * is reported separately rather than mistaken for ours.
 */
object AckReplyParser {

    sealed class Result {
        /** The reply names this request's reference. */
        data class Acknowledged(val ref: String) : Result()

        /** The reply confirms a *different* known request. */
        data class OtherRef(val ref: String) : Result()

        /** No acknowledgment reference found. */
        data object None : Result()
    }

    // "Ack", "Acknowledge" or "Acknowledged" (any case), optionally followed by "for" or "ref." and
    // a ref, which may be in brackets. The ref is a run of letters/digits plus the separators
    // '/', '.', '-' (e.g. "ABC/PROJECT-AC01H"), starting and ending with a letter or digit.
    // It must be at least 4 chars.
    private val ACK = Regex(
        """(?i)\back(?:nowledged?)?\b[\s.:,-]*(?:for\s+|ref\.?\s*)?\[?([A-Z0-9][A-Z0-9/.\-]{2,60}[A-Z0-9])\]?""",
    )

    /**
     * @param text the reply's text (plain preferred).
     * @param expectedRef the reference for this request.
     * @param isRef true if a candidate string is one of our known references — used to
     *   distinguish "wrong request" (conflict) from noise (a stray token that isn't a ref).
     */
    fun parse(text: String, expectedRef: String, isRef: (String) -> Boolean): Result {
        // Only the first known foreign reference is kept; a later match on ours still wins.
        var foreignRef: String? = null
        for (m in ACK.findAll(text)) {
            // The pattern is case-insensitive, so both sides are uppercased; isRef also gets the
            // uppercased form.
            val candidate = m.groupValues[1].uppercase()
            if (candidate == expectedRef.uppercase()) {
                // Returns expectedRef as given, not the reply's spelling.
                return Result.Acknowledged(expectedRef)
            }
            if (foreignRef == null && isRef(candidate)) foreignRef = candidate
        }
        // Tokens isRef rejects are noise, giving None rather than OtherRef.
        return foreignRef?.let { Result.OtherRef(it) } ?: Result.None
    }

    /** The plain-text instruction appended to an acknowledgment-requested outbound message. */
    fun instruction(ref: String, level: AckLevel): String = when (level) {
        // Keep the "ACK ref" form ACK parses; refs under 4 characters, or using characters beyond
        // letters, digits, '/', '.', '-', never match.
        AckLevel.RECEIVED -> "Please confirm receipt by replying ACK $ref"
        AckLevel.READ_UNDERSTOOD -> "Please confirm you have read and understood this by replying ACK $ref"
        AckLevel.WILL_COMPLY -> "Please confirm you will comply by replying ACK $ref"
    }
}
