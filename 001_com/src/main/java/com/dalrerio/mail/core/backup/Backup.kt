package com.dalrerio.mail.core.backup

import com.dalrerio.mail.core.errors.EagleError
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Encrypted backup: the key is derived from the user's passphrase (PBKDF2-SHA256, high iteration count).
 * Package: ZIP(data) -> AES-256-GCM -> [magic]+[version]+[header]+[salt]+[iv]+[ct].
 *
 * Header (verified as AAD): createdAt, app version, recordsHead, user note.
 *
 * The never-backup list (certificates/passwords/.key) keeps these files out of the backup.
 * Damaged/wrong passphrase -> BAK-001/BAK-002, never silent.
 */
object Backup {

    /**
     * Header fields are encoded by encodeHeader in declaration order, and those bytes are bound to
     * the ciphertext as GCM additional data, so altering any stored field makes restore fail with
     * BAK-002.
     */
    data class Header(
        val createdAt: Long,
        val appVersion: String,
        val recordsHead: String,
        val note: String,
    )

    private const val MAGIC = 0x45414742 // "EAGB"
    /**
     * parse rejects any backup whose version int differs from this value with BAK-001, so raising
     * it makes backups written with the old value unreadable.
     */
    private const val VERSION = 1
    /**
     * The iteration count is not stored in the backup, so changing it derives a different key for
     * existing backups and their restore fails as BAK-002.
     */
    private const val ITER = 600_000
    /**
     * Each pattern must match the whole relative path, and a match excludes the file even when
     * skip returns false; for example "certs/server.pem" matches the first pattern and
     * "config/passwords.txt" matches the second.
     */
    val NEVER = listOf(
        Regex("""(?i).*\.(der|pem|p12|pfx|jks|keystore|key)$"""),
        Regex("""(?i)(.*/)?(secrets?|passwords?|credentials?)[^/]*"""),
        Regex("""(?i)(.*/)?(secret-[0-9a-f]+\.bin|vault\.key)"""),
    )

    /** Packs everything under [dir] into an encrypted backup. [skip] LEAVES OUT the given relative path. [read]
     *  reads the content of a file to be written into the backup. */
    fun create(
        dir: File, passphrase: CharArray, header: Header,
        skip: (String) -> Boolean = { false },
        read: (File) -> ByteArray = { it.readBytes() },
    ): ByteArray {
        require(passphrase.size >= 8) { "The backup passphrase must be at least 8 characters" }
        val zipBos = ByteArrayOutputStream()
        ZipOutputStream(zipBos).use { zout ->
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                val rel = f.relativeTo(dir).invariantSeparatorsPath
                if (!NEVER.any { it.matches(rel) } && !skip(rel)) {
                    // Each file is read whole through read and the zip is built in zipBos, so the
                    // entire backup is held in memory.
                    zout.putNextEntry(ZipEntry(rel)); zout.write(read(f)); zout.closeEntry()
                }
            }
        }
        // A fresh random salt and IV for each backup give each one its own derived key and nonce,
        // even with the same passphrase.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val headerBytes = encodeHeader(header)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits; doFinal appends the 16-byte tag to ct, and restore passes
        // ct back whole.
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(headerBytes)
        val ct = cipher.doFinal(zipBos.toByteArray())
        val out = ByteArrayOutputStream()
        // The order must match parse: magic, version, header length, header, then a 16-byte salt
        // and a 12-byte IV with no length fields; with a 40-byte header, the salt starts at offset
        // 52, the IV at 68 and ct at 80.
        DataOutputStream(out).use { d ->
            d.writeInt(MAGIC); d.writeInt(VERSION)
            d.writeInt(headerBytes.size); d.write(headerBytes)
            d.write(salt); d.write(iv); d.write(ct)
        }
        return out.toByteArray()
    }

    /** Reads the header without decrypting the backup. */
    fun header(backup: ByteArray): Header = parse(backup).header

    /** Decrypts with the passphrase; unpacks the zip into the (empty) [target] folder. Wrong passphrase -> BAK-002, damaged -> BAK-001. */
    fun restore(backup: ByteArray, passphrase: CharArray, target: File): Header {
        val p = parse(backup)
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, p.salt), GCMParameterSpec(128, p.iv))
            cipher.updateAAD(p.headerBytes)
            cipher.doFinal(p.ct)
        } catch (e: AEADBadTagException) {
            // GCM reports a wrong passphrase and an altered header or ciphertext the same way, so
            // both end up as BAK-002.
            throw EagleError("BAK-002", cause = e)
        }
        target.mkdirs()
        // This runs only after decryption succeeds; a null from listFiles passes the check, and
        // only a non-empty listing stops the restore.
        require(target.listFiles()?.isEmpty() != false) { "Restore into an empty folder" }
        val root = target.canonicalFile
        ZipInputStream(ByteArrayInputStream(plain)).use { zin ->
            var e = zin.nextEntry
            while (e != null) {
                // Canonical paths resolve ".." and symlinks, so an entry such as "../x" lands
                // outside root and fails the prefix test below.
                val out = File(root, e.name).canonicalFile
                // Refuse entries that would write outside the target folder
                if (!out.path.startsWith(root.path + File.separator)) throw EagleError("BAK-001", "entry outside folder")
                out.parentFile.mkdirs()
                // copyTo stops at the end of the current entry, so each file receives only its own
                // bytes.
                FileOutputStream(out).use { zin.copyTo(it) }
                e = zin.nextEntry
            }
        }
        return p.header
    }

    private class Parsed(
        val header: Header, val headerBytes: ByteArray, val salt: ByteArray, val iv: ByteArray, val ct: ByteArray,
    )

    /**
     * Any exception other than EagleError, such as an EOFException on truncated input or a failed
     * require, is rethrown as BAK-001.
     */
    private fun parse(backup: ByteArray): Parsed {
        return try {
            DataInputStream(ByteArrayInputStream(backup)).use { d ->
                if (d.readInt() != MAGIC || d.readInt() != VERSION) throw EagleError("BAK-001")
                // The bound caps the allocation taken from an unverified length field; zero or a
                // negative value fails here and becomes BAK-001.
                val len = d.readInt(); require(len in 1..65536)
                val headerBytes = ByteArray(len).also { d.readFully(it) }
                val salt = ByteArray(16).also { d.readFully(it) }
                val iv = ByteArray(12).also { d.readFully(it) }
                // The ciphertext takes everything that remains, which is why it must be written
                // last.
                val ct = d.readBytes()
                Parsed(decodeHeader(headerBytes), headerBytes, salt, iv, ct)
            }
        } catch (e: EagleError) {
            throw e
        } catch (e: Exception) {
            throw EagleError("BAK-001", cause = e)
        }
    }

    private fun deriveKey(passphrase: CharArray, salt: ByteArray): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // A 256-bit key length yields the 32-byte key for AES-256.
        val secret = f.generateSecret(PBEKeySpec(passphrase, salt, ITER, 256))
        return SecretKeySpec(secret.encoded, "AES")
    }

    private fun encodeHeader(h: Header): ByteArray {
        val bos = ByteArrayOutputStream()
        DataOutputStream(bos).use { d ->
            d.writeLong(h.createdAt); d.writeUTF(h.appVersion); d.writeUTF(h.recordsHead)
            d.writeUTF(h.note)
        }
        return bos.toByteArray()
    }

    private fun decodeHeader(b: ByteArray): Header = DataInputStream(ByteArrayInputStream(b)).use { d ->
        Header(d.readLong(), d.readUTF(), d.readUTF(), d.readUTF())
    }
}
