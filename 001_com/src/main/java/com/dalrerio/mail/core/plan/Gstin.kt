package com.dalrerio.mail.core.plan

/**
 * GSTIN validation: 15 characters — a two-digit state code (01–38, 97 or 99),
 * an uppercase PAN in positions 3–12, the entity character, the letter "Z",
 * and one mod-36 checksum character (positions weighted 1,2,1,2…).
 */
object Gstin {

    private val FORMAT = Regex(
        """\d{2}[A-Z]{5}\d{4}[A-Z][1-9A-Z]Z[0-9A-Z]""",
    )
    private const val CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    fun isValid(gstin: String): Boolean {
        val g = gstin.trim().uppercase()
        if (!FORMAT.matches(g)) return false
        // Cannot fail, because the regex already matched two leading digits.
        val state = g.take(2).toInt()
        if (state !in 1..38 && state !in listOf(97, 99)) return false
        return checkChar(g.take(14)) == g[14]
    }

    /** The 15th character for the first 14: weights 1,2,1,2…, each product's digits
     *  (base 36) summed, check = (36 − total mod 36) mod 36 indexed into the alphabet. */
    fun checkChar(first14: String): Char {
        var sum = 0
        first14.forEachIndexed { i, c ->
            var v = CHARS.indexOf(c) * (if (i % 2 == 0) 1 else 2)
            // v is at most 70, so v / 36 + v % 36 sums its two base-36 digits. For example, 'Z'
            // doubled is 70, which gives 1 + 34.
            sum += v / 36 + v % 36
        }
        // The outer mod maps a total divisible by 36 to '0' instead of an out-of-range index 36.
        return CHARS[(36 - sum % 36) % 36]
    }
}
