package com.dalrerio.mail.core.errors

import java.security.SecureRandom

/** Ids for single occurrences of a failure, in the `XXXX-XXXX` form [ErrorReport] parses back. */
object Incident {
    /** Crockford base32: no I, L, O or U. */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val random = SecureRandom()

    fun newId(): String {
        val c = CharArray(8) { ALPHABET[random.nextInt(ALPHABET.length)] }
        return String(c, 0, 4) + "-" + String(c, 4, 4)
    }
}
