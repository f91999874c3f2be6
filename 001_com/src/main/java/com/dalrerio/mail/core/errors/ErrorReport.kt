package com.dalrerio.mail.core.errors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One problem report, and the plain text format that keeps it machine
 * readable end to end. The app builds it and [Companion.parse] reads the
 * subject and body back into their fields.
 *
 * The subject line has the form `Eagle Mail report: <CODE> <INCIDENT>`,
 * which is what [Companion.parse] matches on.
 */
data class ErrorReport(
    val code: String,
    val incident: String,
    val appVersion: String,
    val device: String,
    val profile: String,
    val plan: String,
    val connection: String,
    val note: String,
    val checks: List<CheckResult>,
    val logTail: List<String>,
    val at: Long,
    /**
     * Screens opened and confirmation lines, newest last.
     */
    val lastActions: List<String> = emptyList(),
) {
    /** The subject line that [Companion.parse] recognises. */
    val subject: String
        get() = "$SUBJECT_PREFIX $code $incident"

    /**
     * The body, as plain text. The note is scrubbed and shortened here.
     */
    fun body(): String = buildString {
        val meta = ErrorCatalogue.find(code)
        appendLine("Eagle Mail problem report")
        // An unknown code shows the bare code with no message.
        appendLine("Code: $code${meta?.let { " · ${it.message}" } ?: ""}")
        appendLine("Incident: $incident")
        appendLine("Time: ${FMT.format(Date(at))} UTC")
        appendLine("App: $appVersion")
        appendLine("Device: $device")
        appendLine("Profile: $profile")
        appendLine("Plan: $plan")
        appendLine("Connection: $connection")
        // A blank note leaves out the whole section.
        if (note.isNotBlank()) {
            appendLine()
            appendLine("What the user says:")
            // Scrubbed before the 1500-character cut, so a secret straddling the cut is still
            // matched whole.
            appendLine(Redact.text(note).take(1500))
        }
        appendLine()
        appendLine("Checks:")
        // Empty lists print a placeholder, so every section header is always present.
        if (checks.isEmpty()) appendLine("(none run)")
        else checks.forEach { appendLine(it.line) }
        appendLine()
        appendLine("Last actions (screens opened and confirmation lines only):")
        if (lastActions.isEmpty()) appendLine("(none)")
        else lastActions.forEach { appendLine(it) }
        appendLine()
        appendLine("Last log lines (secrets removed, no mail content):")
        if (logTail.isEmpty()) appendLine("(none)")
        else logTail.forEach { appendLine(it) }
        appendLine()
        append("-- Sent from Eagle Mail. This report holds no mail text, addresses, passwords or keys.")
    }

    /**
     * Only header fields are read back; note, checks and log lines are not parsed.
     */
    data class Parsed(
        val code: String,
        val incident: String,
        val appVersion: String,
        val device: String,
        val profile: String,
        val plan: String,
        val connection: String,
    )

    companion object {
        const val SUBJECT_PREFIX = "Eagle Mail report:"

        /** How many recent log lines go in. */
        const val LOG_LINES = 100

        /**
         * Fixed to UTC and English so the "Time" line matches its "UTC" label on any device; at =
         * 0 gives "1 Jan 1970 00:00".
         */
        private val FMT = SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

        /** Matches the subject line. Code and incident are captured. */
        private val SUBJECT = Regex("""Eagle Mail report:\s*([A-Z]{2,3}-\d{3})\s+([0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4})""")

        /**
         * Build a report, scrubbing the log tail and the last actions of
         * anything resembling a secret and shortening each line.
         */
        fun build(
            code: String, incident: String, appVersion: String, device: String,
            profile: String, plan: String, connection: String,
            note: String, checks: List<CheckResult>, log: List<String>,
            at: Long = System.currentTimeMillis(),
            lastActions: List<String> = LastActions.lines(),
        ) = ErrorReport(
            code = code,
            incident = incident,
            appVersion = appVersion,
            device = device,
            profile = profile,
            plan = plan,
            connection = connection,
            note = note,
            checks = checks,
            logTail = log.takeLast(LOG_LINES).map { Redact.text(it).take(400) },
            at = at,
            // Redacted too, since the report carries the trail off the device.
            lastActions = lastActions.takeLast(30).map { Redact.text(it).take(200) },
        )

        /**
         * Parse an inbound message back into the fields it carried. Returns
         * null for anything whose subject is not one of our reports.
         *
         * Each body field is looked up by its label rather than its position.
         */
        fun parse(subject: String, body: String): Parsed? {
            // find, not matchEntire, so a prefix such as "Re: " before the report text still
            // matches. The code is two or three capitals, a dash and three digits; the incident is
            // two groups of four from digits and capitals without I, L, O or U.
            val m = SUBJECT.find(subject) ?: return null
            // Matches the first line starting with the label. Header fields come before the user's
            // note, so a note line starting "App:" is never picked up. A missing label gives an
            // empty string.
            fun field(name: String): String? =
                Regex("""(?m)^$name:[ \t]*(.*)$""").find(body)?.groupValues?.get(1)?.trim()
            return Parsed(
                code = m.groupValues[1],
                incident = m.groupValues[2],
                appVersion = field("App").orEmpty(),
                device = field("Device").orEmpty(),
                profile = field("Profile").orEmpty(),
                plan = field("Plan").orEmpty(),
                connection = field("Connection").orEmpty(),
            )
        }
    }
}
