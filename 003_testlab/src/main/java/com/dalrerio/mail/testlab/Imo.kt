package com.dalrerio.mail.testlab

/**
 * IMO ship identification number arithmetic, used to generate synthetic
 * vessel numbers that pass the checksum rule.
 */
object Imo {

    /** The check digit of the six base digits [six]. */
    fun checkDigit(six: Int): Int {
        // Bases shorter than six digits are padded with leading zeros so each digit gets its
        // weight.
        val digits = six.toString().padStart(6, '0').map { it - '0' }
        // The weights are 7 down to 2. For 940012 that is 9·7 + 4·6 + 0 + 0 + 1·3 + 2·2 = 94.
        val weighted = digits.mapIndexed { i, d -> d * (7 - i) }.sum()
        // The check digit is the last digit of the weighted sum, for example 94 → 4.
        return weighted % 10
    }

    /** [six] (6 digits) → the full 7-digit IMO number. */
    fun withCheckDigit(six: Int): String = "${six.toString().padStart(6, '0')}${checkDigit(six)}"

    /** True if [imo] is a well-formed IMO number. */
    fun isValid(imo: String): Boolean {
        // Both "IMO 9400124" and "9400124" are accepted.
        val digits = imo.removePrefix("IMO").trim()
        if (digits.length != 7 || !digits.all { it.isDigit() }) return false
        // The first six digits are recomputed and must match the seventh.
        return checkDigit(digits.take(6).toInt()) == digits.last() - '0'
    }
}
