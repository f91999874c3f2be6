/*
 * Decides whether an email reads like a certificate or insurance document, and extracts a Guess of
 * its details from the subject and body. Both public methods run the same fixed, case-insensitive
 * pattern bank over bounded prefixes of the text. read combines the first matching name with the
 * widest span of found dates, and day turns each date fragment into epoch milliseconds. Both
 * methods keep no state between calls.
 */
package com.dalrerio.mail.core.plan

import com.dalrerio.mail.core.calendar.CalendarStore
import java.time.ZoneId

/**
 * Recognises a certificate or insurance document in an email's subject
 * and text and lifts out the details a register needs — name, number,
 * issuer, issued, expires.
 *
 * A field it cannot find is left blank.
 */
object CertificateReader {

    /** What an email must look like before it is offered as a certificate. */
    fun looksLikeCertificate(
        subject: String,
        text: String,
        fileNames: List<String> = emptyList(),
    ): Boolean {
        // A subject hit alone is enough; "certificat" has no closing word boundary, so plural and
        // some non-English forms also match.
        if (WORDS.containsMatchIn(subject)) return true
        // Attachment names are tested with the same pattern as the subject.
        if (fileNames.any { WORDS.containsMatchIn(it) }) return true
        // Body mentions certificate plus an expiry phrase or a known certificate name.
        if (WORDS.containsMatchIn(text.take(3000)) &&
            (EXPIRY.containsMatchIn(text.take(6000)) || NAMES.any { text.take(3000).contains(it.first, true) })
        ) return true
        // Reached when the subject, the file names and the first 3000 body characters all fail the
        // checks.
        return false
    }

    /**
     * expires and issued are epoch milliseconds at local midnight, or 0 when no parsable date was
     * found.
     */
    data class Guess(
        val kind: ProfileExtras.Kind,
        val name: String,
        val number: String,
        val party: String,
        val expires: Long,
        val issued: Long,
    )

    /**
     * Returns null only when neither a known or pattern-found name nor any expiry date exists.
     */
    fun read(subject: String, text: String): Guess? {
        /**
         * Only the first 12000 body characters are searched, with the subject placed first.
         */
        val all = ("$subject\n${text.take(12000)}")
        /**
         * The first NAMES entry in list order whose long form appears wins; otherwise the fallback
         * takes a phrase of 4 to 51 characters ending in "certificate", cut to 60.
         */
        val name = NAMES.firstOrNull { all.contains(it.first, true) }?.second
            ?: Regex("""(?i)\b([A-Z][A-Za-z&/ ]{3,50}certificate)\b""").find(all)
                ?.groupValues?.get(1)?.trim()?.take(60)

        // The latest expiry date and the earliest issue date are kept.
        val expires = EXPIRY.findAll(all).mapNotNull { m -> day(m.groupValues[1]) }.maxOrNull() ?: 0L
        /**
         * Fragments that fail to parse are dropped, so a single bad date does not discard the
         * others.
         */
        val issued = ISSUED.findAll(all).mapNotNull { m -> day(m.groupValues[1]) }.minOrNull() ?: 0L

        /**
         * An expiry date alone is enough; the name then comes from the subject.
         */
        if (name == null && expires == 0L) return null

        /**
         * For example, text with "insurance" and the name "Load Line Certificate" gives
         * CERTIFICATE, while "P&I" with no matching name gives INSURANCE.
         */
        val kind = when {
            Regex("""(?i)\binsurance\b|\bP&I\b|\bhull\b|\bblue card\b|certificate of entry""")
                .containsMatchIn(all) -> {
                // Insurance words alone are not enough when the name is a
                // safety or convention certificate.
                if (Regex("""(?i)\bsafety|load line|security|pollution|labour|sanitation""")
                        .containsMatchIn(name ?: "")) ProfileExtras.Kind.CERTIFICATE
                else ProfileExtras.Kind.INSURANCE
            }
            else -> ProfileExtras.Kind.CERTIFICATE
        }

        /**
         * Only the first label match is used. "Certificate No.: ABC-123." captures "ABC-123.", and
         * trimming leaves "ABC-123".
         */
        val number = NUMBER.find(all)?.groupValues?.get(1)?.trim('.', '-', '/') ?: ""
        /**
         * A trailing full stop or comma is removed, so "issued by Lloyd's Register." gives
         * "Lloyd's Register".
         */
        val party = ISSUER.find(all)?.groupValues?.get(1)?.lineSequence()?.first()?.trim()?.trimEnd('.', ',') ?: ""

        /**
         * The subject fallback drops one leading Re, Fw or Fwd prefix.
         */
        return Guess(
            kind = kind,
            name = name ?: subject.replace(Regex("""(?i)^\s*(re|fw|fwd)\s*:\s*"""), "").trim().take(60),
            number = number,
            party = party,
            expires = expires,
            issued = issued,
        )
    }

    private fun day(frag: String): Long? {
        val f = frag.trim().trimEnd('.', ',')
        // An unparsable fragment returns null, and mapNotNull in read then skips it.
        val d = CalendarStore.looseDate(f) ?: return null
        // Uses the device time zone, so the same date yields different milliseconds on devices in
        // different zones.
        return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    // ---- pattern bank -----------------------------------------------------

    private val NAMES: List<Pair<String, String>> = listOf(
        "Safety Management Certificate" to "SMC",
        "Document of Compliance" to "DOC",
        "International Ship Security Certificate" to "ISSC",
        "Interim International Ship Security Certificate" to "Interim ISSC",
        "Safety Equipment Certificate" to "Safety Equipment Certificate",
        "Safety Construction Certificate" to "Safety Construction Certificate",
        "Safety Radio Certificate" to "Safety Radio Certificate",
        "International Oil Pollution Prevention Certificate" to "IOPP Certificate",
        "International Load Line Certificate" to "Load Line Certificate",
        "Load Line Certificate" to "Load Line Certificate",
        "Maritime Labour Certificate" to "Maritime Labour Certificate",
        "Declaration of Maritime Labour Compliance" to "DMLC",
        "Ship Sanitation Control" to "Ship Sanitation Control Certificate",
        "Certificate of Registry" to "Certificate of Registry",
        "Class Certificate" to "Class Certificate",
        "Certificate of Class" to "Certificate of Class",
        "International Air Pollution Prevention Certificate" to "IAPP Certificate",
        "International Sewage Pollution Prevention Certificate" to "ISPP Certificate",
        "Ballast Water Management Certificate" to "Ballast Water Management Certificate",
        "Continuous Synopsis Record" to "Continuous Synopsis Record",
        "Certificate of Entry" to "P&I entry",
        "Blue Card" to "Blue Card",
        "Certificate of Insurance" to "Certificate of Insurance",
        "ISO 9001" to "ISO 9001",
        "ISO 14001" to "ISO 14001",
        "ISO 45001" to "ISO 45001",
        "Certificate of Competency" to "Certificate of competency",
    )

    /**
     * Captures three date shapes after an expiry phrase: day then month then year with mixed
     * separators, a month name then day then year, or year-month-day.
     */
    private val EXPIRY = Regex(
        """(?i)(?:valid\s+(?:until|till|to|through)|expiry\s+date|date\s+of\s+expiry|expires(?:\s+on)?|expiration\s+date|this\s+certificate\s+is\s+valid\s+until)\s*[:\-]?\s*([0-9]{1,2}[ /.\-][A-Za-z0-9]{1,9}[ /.\-,]+[0-9]{2,4}|[A-Za-z]{3,9}\s+[0-9]{1,2},?\s+[0-9]{4}|[0-9]{4}-[0-9]{2}-[0-9]{2})"""
    )
    /**
     * Uses the same three date shapes as EXPIRY, after an issue or survey phrase.
     */
    private val ISSUED = Regex(
        """(?i)(?:date\s+of\s+issue|issued\s+(?:on|at)?|date\s+of\s+(?:survey|initial))\s*[:\-]?\s*([0-9]{1,2}[ /.\-][A-Za-z0-9]{1,9}[ /.\-,]+[0-9]{2,4}|[A-Za-z]{3,9}\s+[0-9]{1,2},?\s+[0-9]{4}|[0-9]{4}-[0-9]{2}-[0-9]{2})"""
    )
    /**
     * The identifier is 4 to 25 characters and starts with a letter or digit; (?i) also admits
     * lower case.
     */
    private val NUMBER = Regex(
        """(?i)(?:certificate|cert\.?|policy|document|entry)\s*(?:no\.?|number|nr\.?|#)\s*[:\-]?\s*([A-Z0-9][A-Z0-9/\-.]{3,24})"""
    )
    /**
     * The party capture starts with a letter and cannot cross a line break.
     */
    private val ISSUER = Regex(
        """(?i)(?:issued\s+by|issuing\s+authority|on\s+behalf\s+of\s+the\s+government\s+of|classification\s+society|surveyor\s+to)\s*[:\-]?\s*([A-Z][A-Za-z0-9&.,' \-]{3,60})"""
    )
    /**
     * Shared by the subject, file-name and body checks in looksLikeCertificate.
     */
    private val WORDS = Regex(
        """(?i)\bcertificate\b|\bcertificat|\bDOC\b|\bISSC\b|\bSMC\b|\binsurance\b|\bcertificate of entry\b|\bblue card\b|\bvalid until\b|\bexpiry date\b"""
    )
}
