package com.dalrerio.mail.core.plan

/**
 * IMO number check — the digit rule only.
 */
object ImoCheck {
    /**
     * A seven-digit number whose last digit is the last digit of the sum of the first six, each
     * multiplied by a weight from seven down to two.
     */
    fun isValid(digits: String): Boolean {
        if (digits.length != 7 || !digits.all(Char::isDigit)) return false
        val weights = (7 downTo 2)
        val sum = digits.take(6)
            .mapIndexed { i, c -> (c - '0') * weights.elementAt(i) }
            .sum()
        // Example: digits 123456 weighted 7 down to 2 sum to 77, so "1234567" passes.
        return sum % 10 == digits.last() - '0'
    }
}
