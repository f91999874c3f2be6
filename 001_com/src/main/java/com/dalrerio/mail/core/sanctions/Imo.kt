package com.dalrerio.mail.core.sanctions

/**
 * An IMO ship number is seven digits ending in a check digit: the first six weighted
 * 7..2, the sum's last digit equal to the seventh.
 */
object Imo {
    fun valid(n: String): Boolean {
        if (n.length != 7 || n.any { !it.isDigit() }) return false
        // For 9074729: 63+0+35+16+21+4 = 139, and its last digit 9 matches.
        val sum = (0..5).sumOf { (n[it] - '0') * (7 - it) }
        return sum % 10 == n[6] - '0'
    }

    private val IN_TEXT = Regex("""(?i)\bIMO(?:\s*(?:no\.?|number|nr\.?|#))?[\s:.#-]*(\d{7})\b""")

    /** Valid IMO numbers found in [text], in order, deduplicated. */
    fun find(text: String): List<String> =
        IN_TEXT.findAll(text).map { it.groupValues[1] }.filter(::valid).distinct().toList()
}
