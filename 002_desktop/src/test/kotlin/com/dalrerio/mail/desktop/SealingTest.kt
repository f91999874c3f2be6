/*
 * Exercises the protection of stored data: a FileKeySealer whose key file seals small secrets, a
 * DataCipher whose data key is kept sealed by that sealer, and a SecretVault that keeps named
 * secrets as sealed files. Each test builds fresh objects over key files in a temporary folder.
 * Building a new instance over the same files is how a restart is modelled here. The tests also
 * check that stored bytes never carry the plain text and that a changed byte is refused.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.secrets.FileKeySealer
import com.dalrerio.mail.core.secrets.SecretVault
import com.dalrerio.mail.core.security.DataCipher
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The data folder's protection off Windows, as AppData builds it: a key file, a sealed data key, the vault. */
class SealingTest {
    /**
     * JUnit makes a new instance for each test by default, so each test gets its own empty folder.
     */
    private val dir: File = Files.createTempDirectory("eaglemail-seal").toFile()

    @Test
    fun `the sealer key file is made once and opens what it sealed after a restart`() {
        val keyFile = File(dir, "dev-sealer.key")
        val sealed = FileKeySealer(keyFile).seal("eagle".toByteArray())
        assertTrue(keyFile.isFile)
        // The sealed bytes must not contain the plain text.
        assertFalse(String(sealed).contains("eagle"))
        // A new sealer over the same file, as at the next start, opens it.
        assertEquals("eagle", String(FileKeySealer(keyFile).open(sealed)))
        // Another machine's key does not.
        assertThrows<Exception> { FileKeySealer(File(dir, "other.key")).open(sealed) }
    }

    @Test
    fun `data files and record lines round trip through the data key and refuse a changed byte`() {
        val sealer = FileKeySealer(File(dir, "dev-sealer.key"))
        val keyFile = File(dir, "data.key")
        val cipher = DataCipher.loadOrCreate(keyFile, sealer)
        val f = File(dir, "prefs.json")
        // A file that has not been written yet reads as null rather than throwing.
        assertNull(cipher.readText(f))
        cipher.writeText(f, """{"a":1}""")
        // On disk the file must not hold the JSON in the clear.
        assertFalse(f.readText().contains("\"a\""))
        // The key is kept sealed, so the next start reads the same data.
        assertEquals("""{"a":1}""", DataCipher.loadOrCreate(keyFile, sealer).readText(f))
        val line = cipher.sealLine("entry")
        // Sealed record lines carry an E1: prefix; a line without it, such as plain JSON, opens to
        // null instead of throwing.
        assertTrue(line.startsWith("E1:"))
        assertEquals("entry", cipher.openLine(line))
        assertNull(cipher.openLine("""{"plain":true}"""))
        // Adds one to the last byte, wrapping within the byte, so exactly one byte differs from
        // what was sealed.
        val bytes = f.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows<Exception> { cipher.openFile(bytes) }
    }

    @Test
    fun `a backup carries plain bytes and a restored plain file reads back`() {
        val cipher = DataCipher.loadOrCreate(File(dir, "data.key"), FileKeySealer(File(dir, "dev-sealer.key")))
        val f = File(dir, "notes.json")
        cipher.writeText(f, "kept")
        // plainFile hands back the decrypted bytes, which is what a backup carries.
        assertArrayEquals("kept".toByteArray(), cipher.plainFile(f))
        // A plain write over the sealed file is how a restored file looks; readText must still
        // return it as text.
        f.writeText("restored")
        assertEquals("restored", cipher.readText(f))
    }

    @Test
    fun `the vault keeps each secret sealed under a name that tells nothing`() {
        val vault = SecretVault(File(dir, "secrets"), FileKeySealer(File(dir, "dev-sealer.key")))
        vault.put("account-1", "hunter2")
        vault["totp-secret"] = "JBSWY3DP"
        assertEquals("hunter2", vault.get("account-1"))
        assertEquals("JBSWY3DP", vault["totp-secret"])
        val names = File(dir, "secrets").list()!!.toList()
        // Every stored file name is "secret-" plus a hex token, so the secret's own name never
        // appears on disk.
        assertTrue(names.all { Regex("secret-[0-9a-f]+\\.bin").matches(it) }, names.toString())
        // No stored file may contain the password in plain text.
        assertFalse(File(dir, "secrets").listFiles()!!.any { String(it.readBytes()).contains("hunter2") })
        vault.remove("account-1")
        // After remove, the same name looks up as null.
        assertNull(vault["account-1"])
    }
}
