/*
 * Checks that Backup.create and Backup.restore round-trip the data folder and header, leaving out
 * vault.key, the certs folder and paths the skip filter names. Bad input must fail with distinct
 * EagleError codes and leave no output folder.
 */
package com.dalrerio.mail.core.backup

import com.dalrerio.mail.core.errors.EagleError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class BackupTest {
    @TempDir lateinit var tmp: File
    private val pass = "harbour-lights-7".toCharArray()
    private val header = Backup.Header(1_800_000_000_000L, "1.6.0", "abc123", "before the move")

    private fun data() = File(tmp, "data").apply {
        File(this, "notes/today.txt").apply { parentFile.mkdirs(); writeText("buy rope") }
        File(this, "vault.key").writeText("KEY")
        File(this, "certs/me.pem").apply { parentFile.mkdirs(); writeText("PEM") }
        File(this, "cache.bin").writeText("big")
    }

    @Test
    fun `a backup restores its files and header, without keys and skipped paths`() {
        // skip receives paths relative to the data folder.
        val bytes = Backup.create(data(), pass, header, skip = { it == "cache.bin" })
        // Backup.header reads the header without the passphrase.
        assertEquals(header, Backup.header(bytes))
        val out = File(tmp, "out")
        assertEquals(header, Backup.restore(bytes, pass, out))
        assertEquals(listOf("notes/today.txt"),
            out.walkTopDown().filter { it.isFile }.map { it.relativeTo(out).invariantSeparatorsPath }.toList())
        assertEquals("buy rope", File(out, "notes/today.txt").readText())
    }

    @Test
    fun `wrong passphrase, changed header, damage and short passphrases are refused`() {
        val bytes = Backup.create(data(), pass, header)
        // Pulls the code string out of the EagleError that each failing restore throws.
        val code = { b: ByteArray, p: CharArray -> assertThrows<EagleError> { Backup.restore(b, p, File(tmp, "x")) }.code.code }
        assertEquals("BAK-002", code(bytes, "harbour-lights-8".toCharArray()))
        // The header is stored in clear but bound to the ciphertext.
        val changed = bytes.copyOf().also { it[22] = (it[22] + 1).toByte() }
        assertEquals("BAK-002", code(changed, pass))
        // Ten bytes are too short to be a backup and give BAK-001 instead.
        assertEquals("BAK-001", code(bytes.copyOf(10), pass))
        assertFalse(File(tmp, "x").exists())
        // The passphrase length is checked when the backup is made.
        assertThrows<IllegalArgumentException> { Backup.create(data(), "short".toCharArray(), header) }
    }
}
