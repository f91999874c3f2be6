package com.dalrerio.mail.core.secrets

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The sealer where the OS has none to offer: an AES-256-GCM key kept in [keyFile], made on first
 * use. Sealed bytes are the 12-byte nonce followed by the ciphertext and its tag.
 */
class FileKeySealer(private val keyFile: File) : Sealer {
    private val key by lazy {
        if (!keyFile.exists()) {
            keyFile.parentFile?.mkdirs()
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val tmp = File(keyFile.path + ".tmp")
            tmp.writeBytes(fresh)
            if (!tmp.renameTo(keyFile)) { tmp.delete(); check(keyFile.exists()) { "could not write ${keyFile.name}" } }
        }
        SecretKeySpec(keyFile.readBytes().also { check(it.size == 32) { "${keyFile.name} is not a key" } }, "AES")
    }

    override fun seal(b: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + c.doFinal(b)
    }

    override fun open(b: ByteArray): ByteArray {
        require(b.size >= 12 + 16) { "not sealed" }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, b, 0, 12))
        return c.doFinal(b, 12, b.size - 12)
    }
}
