package com.dalrerio.mail.core.ref

object CheckChar {
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    /** Computes a base-36 check character over the alphanumeric characters of [body]. */
    fun of(body: String): Char {
        val clean = body.uppercase().filter { it in ALPHABET }
        var weight = 2; var sum = 0
        for (c in clean.reversed()) {
            var p = ALPHABET.indexOf(c) * weight
            weight = if (weight == 2) 1 else 2
            // Adds the base-36 digits of the product, e.g. 35*2=70 gives 1+34=35.
            p = p / 36 + p % 36
            sum += p
        }
        // The outer % 36 maps a zero sum to '0'.
        return ALPHABET[(36 - sum % 36) % 36]
    }
}
