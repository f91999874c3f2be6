/*
 * Keeps a secret as a Base64 salt, a round count and a Base64 hash. `of` makes a new record, and
 * `matches` derives the hash again for a candidate secret and compares the two.
 */
package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.records.PasswordHash
import kotlinx.serialization.Serializable
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** A salted slow hash (PBKDF2-SHA256) of a PIN, recovery code or remembered password. */
@Serializable
data class SlowHash(val salt: String, val rounds: Int, val hash: String) {

    /** Compared in constant time. */
    fun matches(secret: String): Boolean {
        // Uses the record's own rounds, not ROUNDS, so a record made under an older count still
        // matches after ROUNDS changes.
        val got = PasswordHash.derive(secret.toCharArray(), Base64.getDecoder().decode(salt), rounds)
        return MessageDigest.isEqual(got, Base64.getDecoder().decode(hash))
    }

    companion object {
        private const val ROUNDS = 210_000

        fun of(secret: String, random: SecureRandom): SlowHash {
            // Each call draws a fresh 16-byte salt, so two equal secrets give different hashes.
            val salt = ByteArray(16).also { random.nextBytes(it) }
            val b64 = Base64.getEncoder()
            return SlowHash(b64.encodeToString(salt), ROUNDS,
                b64.encodeToString(PasswordHash.derive(secret.toCharArray(), salt, ROUNDS)))
        }
    }
}
