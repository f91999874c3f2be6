package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.secrets.Sealer
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the files and record lines kept on disk with one AES-256-GCM data key. The key lives
 * in a file sealed by the machine's [Sealer], so the data opens only on this PC.
 *
 * A sealed file starts with [MAGIC]; a file without it is read as it stands (a backup restores
 * plain files, and the next write seals them again). A sealed line starts with `E1:`.
 */
class DataCipher private constructor(private val key: SecretKeySpec) {
    companion object {
        private val MAGIC = "EMD1".toByteArray()
        private const val LINE = "E1:"

        /** Opens the data key in [keyFile], or makes one and keeps it there sealed. */
        fun loadOrCreate(keyFile: File, sealer: Sealer): DataCipher {
            if (!keyFile.exists()) {
                keyFile.parentFile?.mkdirs()
                val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val tmp = File(keyFile.path + ".tmp")
                tmp.writeBytes(sealer.seal(fresh))
                if (!tmp.renameTo(keyFile)) { tmp.delete(); check(keyFile.exists()) { "could not write ${keyFile.name}" } }
            }
            return DataCipher(SecretKeySpec(sealer.open(keyFile.readBytes()), "AES"))
        }
    }

    private fun encrypt(b: ByteArray): ByteArray {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + c.doFinal(b)
    }

    private fun decrypt(b: ByteArray, from: Int): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, b, from, 12))
        return c.doFinal(b, from + 12, b.size - from - 12)
    }

    private fun sealed(b: ByteArray) = b.size >= MAGIC.size && MAGIC.indices.all { b[it] == MAGIC[it] }

    fun sealFile(b: ByteArray): ByteArray = MAGIC + encrypt(b)

    /** Throws when a sealed file was changed or sealed with another key. */
    fun openFile(b: ByteArray): ByteArray = if (sealed(b)) decrypt(b, MAGIC.size) else b

    /** The file's content in plain bytes, as a backup carries it: sealed record lines are opened
     *  too, so the backup opens on a PC without this data key. Latin-1 keeps every other byte. */
    fun plainFile(f: File): ByteArray {
        val b = openFile(f.readBytes())
        val text = String(b, Charsets.ISO_8859_1)
        if (!text.startsWith(LINE) && !text.contains("\n$LINE")) return b
        return text.split('\n').joinToString("\n") { line ->
            runCatching { openLine(line) }.getOrNull()?.let { String(it.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1) } ?: line
        }.toByteArray(Charsets.ISO_8859_1)
    }

    /** Null when the file does not exist. */
    fun readText(f: File): String? = if (f.exists()) String(plainFile(f), Charsets.UTF_8) else null

    /** Written through a temporary file, so a cut-off write leaves the old content. */
    fun writeText(f: File, s: String) {
        f.absoluteFile.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(sealFile(s.toByteArray(Charsets.UTF_8)))
        if (!tmp.renameTo(f)) { f.delete(); check(tmp.renameTo(f)) { "could not write ${f.name}" } }
    }

    fun sealLine(s: String): String = LINE + Base64.getEncoder().encodeToString(encrypt(s.toByteArray(Charsets.UTF_8)))

    /** Null when the line is not sealed. */
    fun openLine(s: String): String? =
        if (s.startsWith(LINE)) String(decrypt(Base64.getDecoder().decode(s.substring(LINE.length)), 0), Charsets.UTF_8) else null
}
