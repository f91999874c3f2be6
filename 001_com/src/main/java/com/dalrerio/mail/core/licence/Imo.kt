package com.dalrerio.mail.core.licence

/**
 * IMO number check: seven digits, the first six weighted 7..2, the seventh
 * being the units digit of their sum.
 */
object Imo {
    fun valid(imo: String): Boolean {
        val d = imo.trim().uppercase().removePrefix("IMO").filterNot { it.isWhitespace() }
        if (d.length != 7 || !d.all { it.isDigit() }) return false
        var sum = 0
        // For 9074729: 63+0+35+16+21+4 = 139, whose units digit 9 matches the seventh digit.
        for (i in 0 until 6) sum += (d[i] - '0') * (7 - i)
        return (sum % 10) == (d[6] - '0')
    }
}
