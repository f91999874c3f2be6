package com.dalrerio.mail.core.mail

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * How a replied-to or forwarded message is written UNDER the new one.
 */
object ReplyFormat {

    /** The rule that opens the quoted part. */
    const val RULE = "________________________________"

    /** "Sunday, 27 August 2017 17:15", for the Sent header line. */
    private val SENT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy HH:mm", Locale.ENGLISH)

    /**
     * The block that goes UNDER the new text: the rule, the From, Sent, To, Cc and Subject lines,
     * a break, then at most 400 lines of the original body.
     */
    fun original(
        from: String,
        sentAt: Long,
        to: String,
        cc: String,
        subject: String,
        text: String,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = buildString {
        // Two blank lines keep the rule apart from the new text written above it.
        appendLine()
        appendLine()
        appendLine(RULE)
        appendLine("From: ${from.trim()}")
        // A sentAt of zero or less means no known time, so the Sent line is left out.
        if (sentAt > 0) append("Sent: ").appendLine(Instant.ofEpochMilli(sentAt).atZone(zone).format(SENT))
        if (to.isNotBlank()) appendLine("To: ${to.trim()}")
        if (cc.isNotBlank()) appendLine("Cc: ${cc.trim()}")
        appendLine("Subject: ${subject.trim()}")
        appendLine()
            // CRLF becomes LF and trailing blanks go before the cap: a 1,000-line body keeps 400
            // lines.
            append(text.replace("\r\n", "\n").trimEnd().lines().take(400).joinToString("\n"))
    }

    /** Where the message we are quoting itself ends and someone else's begins. */
    private val START = Regex(
        // A long rule, an "Original Message" banner, a "... wrote:" line, or a quoted line.
        "(?m)^(?:_{20,}\\s*\$" +
            "|-{2,}\\s*Original Message\\s*-{2,}" +
            "|On .{4,120} wrote:\\s*\$" +
            "|\\S.{0,120} wrote:\\s*\$" +
            "|>\\s?.*\$)",                      // a line quoted with '>'
    )

    /** The newest text of a message, apart from what it already quoted. */
    data class Split(val latest: String, val earlier: String)

    fun split(text: String): Split {
        val t = text.replace("\r\n", "\n")
        // The earliest marker anywhere wins, so even one '>' line splits the text there.
        val m = START.find(t) ?: return Split(t, "")
        val latest = t.substring(0, m.range.first).trimEnd()
        // A text that opens with a quote has no latest part, so it is kept whole.
        if (latest.isBlank()) return Split(t, "")   // nothing before the quoted part: keep the whole text
        return Split(latest, t.substring(m.range.first).trim())
    }

    /** "Re: <subject>", once, whether or not the thread already carried it. */
    fun reSubject(subject: String): String =
        if (subject.trimStart().startsWith("re:", ignoreCase = true)) subject.trim() else "Re: ${subject.trim()}"
}
