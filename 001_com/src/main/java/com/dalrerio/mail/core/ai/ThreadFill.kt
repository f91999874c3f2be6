package com.dalrerio.mail.core.ai

/**
 * "Find it for me": pull field values out of the mail thread with regular expressions.
 *
 * For each field the first match in the thread is taken; fields with no match are left out.
 */
object ThreadFill {

    /**
     * Result keys are the field names exactly as passed, not lowercased. Unknown fields and blank
     * matches are simply absent.
     */
    fun guess(fields: List<String>, thread: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (f in fields) {
            val value = when (f.lowercase()) {
                "date", "when" -> DATE.find(thread)?.value
                "eta" -> ETA.find(thread)?.groupValues?.get(1)
                "port", "port_name", "nextport" -> PORT.find(thread)?.groupValues?.get(1)
                "ref_id", "reference", "ref", "yourref" -> REF.find(thread)?.value
                "imo" -> IMO.find(thread)?.groupValues?.get(1)
                "amount", "sum", "total" -> AMOUNT.find(thread)?.value
                else -> null
            }
            if (!value.isNullOrBlank()) out[f] = value.trim()
        }
        return out
    }

    private val DATE = Regex(
        "\\b(\\d{1,2}(?:st|nd|rd|th)? (?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Sept|Oct|Nov|Dec)[a-z]*(?: \\d{4})?" +
            "|\\d{4}-\\d{2}-\\d{2}|\\d{1,2}/\\d{1,2}/\\d{2,4})\\b",
    )

    // Place name after "port of", "at", "to", "for" or "in", followed by port, anchorage, berth or punctuation.
    private val PORT = Regex(
        "\\b(?:[Pp]ort of|at|to|for|in) ([A-Z][a-zA-Z]+(?: [A-Z][a-zA-Z]+)?)\\b(?= port| anchorage| berth|,|\\.|$)",
    )

    /**
     * Returns the whole match, e.g. "AB-12-345" or "AB/12/345".
     */
    private val REF = Regex(
        "\\b[A-Z]{2,4}-\\d{2,4}(?:-\\d{2,6})+\\b" +
            "|\\b[A-Z]{2,4}/\\d{2,4}/\\d{2,6}\\b",
    )

    /**
     * Requires exactly seven digits, and returns the digits alone.
     */
    private val IMO = Regex("(?i)\\bIMO\\s?(\\d{7})\\b")

    /**
     * The date or time must begin within 20 characters after "eta" on the same line. Only that
     * value is returned, e.g. "12 Mar 1400 utc".
     */
    private val ETA = Regex(
        "(?i)\\beta\\b[^\\n]{0,20}?(\\d{1,2} ?(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[a-z]*" +
            "(?: \\d{4}(?! ?(?:lt|utc)))?(?: \\d{4} ?(?:lt|utc))?|\\d{4} ?(?:lt|utc))",
    )

    /**
     * A currency code is required, so "USD 1,250.00" matches and "1,250.00" does not.
     */
    private val AMOUNT = Regex(
        "(?i)\\b(USD|EUR|INR|GBP|SGD|AED)\\s?\\d[\\d,]*(?:\\.\\d{2})?\\b",
    )
}
