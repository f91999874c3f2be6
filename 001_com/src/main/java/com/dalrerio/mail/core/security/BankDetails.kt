package com.dalrerio.mail.core.security

import kotlinx.serialization.Serializable

/**
 * Bank / wire identifiers pulled from a message body.
 *
 * Scam emails and invoice-redirection fraud carry the money path: "payments now go to this account".
 * These are surfaced as read-only findings; everything here is treated as data.
 *
 * Beneficiary names are stored in their normalised form (uppercased, leading "M/s." and trailing
 * legal suffixes stripped, punctuation removed, whitespace collapsed) via [normName]. Pure regex +
 * arithmetic - no Android here, so it unit-tests directly.
 */
object BankDetails {

    enum class Kind(val label: String) {
        IBAN("IBAN"),
        BIC("SWIFT/BIC"),
        IFSC("IFSC"),
        ACCOUNT("Account number"),
        BENEFICIARY("Beneficiary");
    }

    @Serializable
    data class Found(val kind: Kind, val value: String) {
        /** What to show in the card. Redacts account numbers and IBANs down to their last four. */
        val shown: String
            get() = when (kind) {
                Kind.BENEFICIARY, Kind.BIC, Kind.IFSC -> "${kind.label} $value"
                else -> "${kind.label} ending ${value.takeLast(4)}"
            }
    }

    // ---- Patterns -------
    // BIC, IFSC, ACCOUNT and BENEFICIARY are matched case-insensitively; IBAN is not.
    private val IBAN = Regex("""\b([A-Z]{2}\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,4})?)\b""")
    private val BIC = Regex(
        """(?i)\b(?:swift|bic)(?:\s*(?:code|/bic|address))?\s*(?:no\.?|#)?\s*[:\-]?\s*([A-Z]{4}[A-Z]{2}[A-Z0-9]{2}(?:[A-Z0-9]{3})?)\b""",
    )
    private val IFSC = Regex("""(?i)\bifsc(?:\s*code)?\s*[:\-]?\s*([A-Z]{4}0[A-Z0-9]{6})\b""")
    private val ACCOUNT = Regex(
        """(?i)\b(?:a/c|acct|account)\s*(?:no\.?|number|nr\.?|#)?\s*[:\-]?\s*(\d[\d \-]{4,22}\d)\b""",
    )
    private val BENEFICIARY = Regex(
        """(?i)\b(?:beneficiary(?:'s)?(?:\s+name)?|account\s+name|a/c\s+name|account\s+holder)\s*[:\-]\s*([^\n\r]{3,70})""",
    )

    /** Best-effort parse. De-duplicated, stable order. */
    fun find(text: String): List<Found> {
        if (text.isBlank()) return emptyList()
        // Equal Found values collapse into one, and results keep the order of the passes below.
        val out = LinkedHashSet<Found>()

        // IBAN first, so the ACCOUNT pass below can skip digits that are the tail of a found IBAN.
        for (m in IBAN.findAll(text)) {
            val clean = m.groupValues[1].replace(" ", "")
            if (ibanValid(clean)) out += Found(Kind.IBAN, clean)
        }
        for (m in BIC.findAll(text)) out += Found(Kind.BIC, m.groupValues[1].uppercase())
        for (m in IFSC.findAll(text)) out += Found(Kind.IFSC, m.groupValues[1].uppercase())
        for (m in ACCOUNT.findAll(text)) {
            // Separators are dropped, so "12-345 678" and "12345678" compare equal and
            // de-duplicate.
            val digits = m.groupValues[1].filter(Char::isDigit)
            // 6-18 digits, and not the tail of an IBAN we already captured.
            if (digits.length in 6..18 && out.none { it.kind == Kind.IBAN && it.value.endsWith(digits) }) {
                out += Found(Kind.ACCOUNT, digits)
            }
        }
        for (m in BENEFICIARY.findAll(text)) {
            val raw = normName(m.groupValues[1])
            if (raw.length >= 3 && raw.any { it.isLetter() }) out += Found(Kind.BENEFICIARY, raw)
        }
        return out.toList()
    }

    /** ISO-7064 mod-97 check for an IBAN; spaces are ignored. */
    fun ibanValid(raw: String): Boolean {
        val s = raw.replace(" ", "").uppercase()
        if (s.length !in 15..34 || !s.all(Char::isLetterOrDigit)) return false
        // The country code and check digits move to the end before the check; a valid IBAN leaves
        // remainder 1.
        val rearranged = s.drop(4) + s.take(4)
        // Accumulate the mod-97 without building a 30-digit number.
        var rem = 0
        for (c in rearranged) {
            // Letters expand to two digits, A = 10 through Z = 35, so "GB" becomes "1611".
            val token = if (c.isDigit()) "$c" else (c.code - 'A'.code + 10).toString()
            // Feeds one decimal digit at a time, so rem stays below 97 and rem * 10 + 9 never
            // overflows an Int.
            for (d in token) rem = (rem * 10 + (d - '0')) % 97
        }
        return rem == 1
    }

    /**
     * Canonical form used to compare a beneficiary across messages.
     * Keeps it deliberately simple: case + punctuation + common legal suffix.
     */
    fun normName(s: String): String {
        // A double space ends the name, dropping anything after it on the captured line.
        var n = s.substringBefore("  ").uppercase() // cut at the first double space
        // Runs after uppercasing so any case matches, and before punctuation removal, which would
        // drop the slash and dot.
        n = n.replace(Regex("""^M/?S\.?\s+"""), "") // leading "M/s."
        n = n.replace(Regex("""[^A-Z0-9 ]"""), "")
        n = n.replace(Regex("""\s+"""), " ").trim()
        for (suffix in listOf(" LLC", " LTD", " PVT", " LIMITED", " PTE")) {
            // Each suffix is tried once, in list order: "ACME PVT LTD" loses LTD, then PVT, giving
            // "ACME".
            if (n.endsWith(suffix)) n = n.removeSuffix(suffix).trim()
        }
        return n
    }
}
