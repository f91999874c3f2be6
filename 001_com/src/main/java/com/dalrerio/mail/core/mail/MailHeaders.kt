package com.dalrerio.mail.core.mail

/**
 * Builds and parses the headers that carry a mail's importance and read-receipt request.
 */
object MailHeaders {

    /**
     * value uses the same 1/0/-1 scale that importanceOf returns.
     */
    enum class Importance(val label: String, val value: Int) {
        LOW("Low", -1), NORMAL("Normal", 0), HIGH("High", 1);
    }

    /**
     * Headers to add to an OUTGOING message. HIGH and LOW set `Importance` and
     * `X-Priority`; NORMAL adds none.
     */
    fun importance(i: Importance): Map<String, String> = when (i) {
        Importance.HIGH -> mapOf("Importance" to "high", "X-Priority" to "1 (Highest)")
        Importance.LOW -> mapOf(
            "Importance" to "low",
            "X-Priority" to "5 (Lowest)"
        )
        // No headers, since importanceOf reads a missing header as normal (0).
        Importance.NORMAL -> emptyMap()
    }

    /**
     * Ask the RECIPIENT's client to send a read receipt (MDN) when the message is opened.
     * [to] is the disposition-notification address. Returns headers to add; none when
     * [to] is blank.
     */
    fun readReceipt(to: String): Map<String, String> =
        if (to.isBlank()) emptyMap() else mapOf("Disposition-Notification-To" to to)

    /**
     * Parse importance from a received message's `Importance` and `X-Priority` headers.
     * Returns 1 (high), -1 (low), or 0 (normal).
     */
    fun importanceOf(importance: String?, xPriority: String?): Int {
        val imp = importance?.trim()?.lowercase()
        // The Importance header, compared case-insensitively, takes precedence over X-Priority.
        if (imp == "high") return 1
        if (imp == "low") return -1
        // Only the first character counts: "1 (Highest)" gives 1 and "3" gives 0.
        val x = xPriority?.trim()?.firstOrNull()
        return when (x) {
            '1', '2' -> 1
            '4', '5' -> -1
            else -> 0
        }
    }
}
