package com.dalrerio.mail.core.backup

import com.dalrerio.mail.core.records.ChainCheck
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.secrets.FileKeySealer
import com.dalrerio.mail.core.security.DataCipher
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** A backup made through the data key's plainFile, restored where that key is missing. */
class BackupOnAnotherPcTest {
    @TempDir lateinit var dir: File

    @Test
    fun `sealed record lines travel plain, after a plain line too, and other bytes stay as they are`() {
        val data = File(dir, "data").apply { mkdirs() }
        val cipher = DataCipher.loadOrCreate(File(dir, "data.key"), FileKeySealer(File(dir, "dev-sealer.key")))
        val file = File(data, "records.jsonl")
        // A plain line, as a restore leaves it, then a line sealed on this PC.
        RecordChain(file).append("AP", "ann", mapOf("what" to "Buy rope"))
        val chain = RecordChain(file, cipher = cipher)
        chain.append("AP", "bob", mapOf("what" to "Buy paint"))
        val bin = byteArrayOf(0, -1, 10) + "E1:not-sealed".toByteArray() + byteArrayOf(10, -61, 40)
        File(data, "photo.bin").writeBytes(bin)

        val pass = "long enough".toCharArray()
        val bytes = Backup.create(data, pass, Backup.Header(1L, "1", chain.head, ""), read = cipher::plainFile)
        val other = File(dir, "other-pc")
        val header = Backup.restore(bytes, pass, other)
        // No data key on the other PC: the chain reads and checks out all the same.
        assertEquals(ChainCheck.Intact(2, chain.head), RecordChain(File(other, "records.jsonl")).verify(header.recordsHead))
        assertArrayEquals(bin, File(other, "photo.bin").readBytes())
    }
}
