/*
 * Derives and checks salted PBKDF2-HMAC-SHA256 password hashes: make stores a fresh 16-byte random
 * salt and the round count beside the 256-bit key, and check re-derives with those stored values
 * and compares the results.
 */
package com.dalrerio.mail.core.records

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Salted PBKDF2 password hashes, stored as "pbkdf2$rounds$salt$hash". */
object PasswordHash {
    private const val ROUNDS = 210_000

    fun make(password: CharArray): String {
        require(password.size >= 10) { "Use at least 10 characters" }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return "pbkdf2\$$ROUNDS\$${b64(salt)}\$${b64(derive(password, salt, ROUNDS))}"
    }

    fun check(password: CharArray, stored: String): Boolean {
        // Standard Base64 never contains '$', so a well-formed value splits into exactly four
        // fields.
        val p = stored.split('$')
        if (p.size != 4 || p[0] != "pbkdf2") return false
        val salt = Base64.getDecoder().decode(p[2])
        // Rounds come from the stored value, not ROUNDS, so hashes made with another count still
        // verify.
        val rounds = p[1].toInt()
        val got = derive(password, salt, rounds)
        return MessageDigest.isEqual(got, Base64.getDecoder().decode(p[3]))
    }

    internal fun derive(pw: CharArray, salt: ByteArray, rounds: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pw, salt, rounds, 256)).encoded

    private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
}
