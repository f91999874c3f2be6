package com.dalrerio.mail.core.net

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Standby copy of the hub state.
 *
 * A [Package] is sealed with AES-GCM under a random key, and that key is in turn wrapped under a
 * user-held RECOVERY PASSPHRASE (PBKDF2). The resulting [snapshot] can only be opened with the
 * passphrase.
 */
object Standby {

    /** The hub state together with its certificate and private key, stamped with a time. */
    @Serializable
    data class Package(
        val state: HubState,
        val certificate: String,
        val privateKey: String,
        val at: Long,
    )

    /**
     * ignoreUnknownKeys lets a snapshot that has extra fields still decode into Package.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()
    /**
     * The round count is not stored in wrapped copies, so changing it makes every existing copy
     * fail to unwrap.
     */
    private const val ROUNDS = 210_000
    const val MIN_PASSPHRASE = 12

    /** A fresh random 256-bit key. */
    fun newKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    /**
     * Wrap a key under a user passphrase (PBKDF2) — slow by design because user passphrases are
     * low-entropy. The result is "salt.sealed".
     */
    fun wrap(key: ByteArray, passphrase: CharArray): String {
        require(passphrase.size >= MIN_PASSPHRASE) { "The recovery passphrase needs at least $MIN_PASSPHRASE characters" }
        val salt = ByteArray(16).also(random::nextBytes)
        return "${b64(salt)}.${seal(derive(passphrase, salt), key)}"
    }

    /** Recover a key from a [wrap]ped copy with the passphrase. */
    fun unwrap(wrapped: String, passphrase: CharArray): ByteArray {
        val salt = Base64.getDecoder().decode(wrapped.substringBefore('.'))
        return runCatching {
            // Splitting on the first '.' leaves "iv.ciphertext" for open to split again. The
            // standard Base64 alphabet has no '.' or '|', so these separators are never ambiguous.
            open(derive(passphrase, salt), wrapped.substringAfter('.'))
        }.getOrElse {
            // Whatever the cause, to the caller this is one thing: the passphrase doesn't open
            // THIS copy. Say so plainly instead of leaking a raw runtime error in a dialog.
            throw IllegalArgumentException("That recovery passphrase does not open this copy")
        }
    }

    /**
     * The encrypted snapshot: the Package sealed under [key], prefixed by the phrase-wrapped
     * copy of that same key.
     */
    fun snapshot(p: Package, key: ByteArray, wrappedKey: String): String =
        wrappedKey + "|" + seal(key, json.encodeToString(Package.serializer(), p).toByteArray(Charsets.UTF_8))

    /** Recover the Package from a snapshot using the passphrase alone. */
    fun open(snapshot: String, passphrase: CharArray): Package {
        val key = unwrap(snapshot.substringBefore('|'), passphrase)
        return json.decodeFromString(Package.serializer(),
            String(open(key, snapshot.substringAfter('|')), Charsets.UTF_8))
    }

    // ---- internals -----------------------------------------------------------------------

    private fun derive(pw: CharArray, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pw, salt, ROUNDS, 256)).encoded

    private fun seal(key: ByteArray, plain: ByteArray): String {
        // Each seal takes a fresh 12-byte IV. The same key seals many snapshots, and GCM must
        // never reuse an IV under one key.
        val iv = ByteArray(12).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The output holds the 16-byte tag appended to the ciphertext. Sealing a 32-byte key gives
        // 16 IV chars, a '.', and 64 ciphertext chars.
        return "${b64(iv)}.${b64(c.doFinal(plain))}"
    }

    private fun open(key: ByteArray, sealed: String): ByteArray {
        val iv = Base64.getDecoder().decode(sealed.substringBefore('.'))
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // A wrong key or altered data makes doFinal throw instead of returning bytes.
        return c.doFinal(Base64.getDecoder().decode(sealed.substringAfter('.')))
    }

    private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
}
