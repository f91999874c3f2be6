package com.dalrerio.mail.core.records

import com.dalrerio.mail.core.secrets.FileKeySealer
import com.dalrerio.mail.core.security.DataCipher
import com.dalrerio.mail.core.time.Clock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class RecordChainTest {
    @TempDir lateinit var dir: File
    private val file get() = File(dir, "records.jsonl")
    private val clock = Clock { 1_800_000_000_000L }

    @Test
    fun `entries chain, amend and verify`() {
        val chain = RecordChain(file, clock)
        val a = chain.append("AP", "ann", mapOf("what" to "Buy rope"))
        chain.append("AP", "bob", mapOf("what" to "Buy paint"))
        chain.amend(a, "ann", mapOf("what" to "Buy rope, 40 m"))
        assertEquals("AP-000001", a.id)
        assertEquals("Buy rope, 40 m", chain.current("AP")["AP-000001"]!!.data["what"])
        val ok = RecordChain(file, clock).verify(expectedHead = a.hash)
        assertEquals(ChainCheck.Intact(3, chain.head), ok)
    }

    @Test
    fun `a changed, missing or cut-short chain is found`() {
        val chain = RecordChain(file, clock)
        repeat(3) { chain.append("AP", "ann", mapOf("n" to "$it")) }
        val head = chain.head
        val lines = file.readLines()
        file.writeText(lines[0] + "\n" + lines[1].replace("\"n\":\"1\"", "\"n\":\"9\"") + "\n" + lines[2] + "\n")
        assertEquals(2L, (RecordChain(file, clock).verify() as ChainCheck.BrokenAt).seq)
        file.writeText(lines[0] + "\n" + lines[2] + "\n")
        assertEquals(3L, (RecordChain(file, clock).verify() as ChainCheck.BrokenAt).seq)
        file.writeText(lines[0] + "\n" + lines[1] + "\n")
        assertEquals(3L, (RecordChain(file, clock).verify(expectedHead = head) as ChainCheck.BrokenAt).seq)
        // A complete line that won't parse is corruption, not a torn write.
        file.writeText(lines[0] + "\n{oops}\n" + lines[1] + "\n")
        assertEquals(-1L, (RecordChain(file, clock).verify() as ChainCheck.BrokenAt).seq)
    }

    @Test
    fun `a torn last line is cut off and the repair recorded at the next save`() {
        val chain = RecordChain(file, clock)
        repeat(2) { chain.append("AP", "ann", mapOf("n" to "$it")) }
        file.appendText("{\"seq\":3,\"reg")
        val reopened = RecordChain(file, clock)
        assertTrue(reopened.verify() is ChainCheck.Intact)
        assertTrue(reopened.interruptedTail)
        val next = reopened.append("AP", "ann", mapOf("n" to "2"))
        assertEquals(4L, next.seq)
        assertEquals(listOf("AP", "AP", "SYS", "AP"), reopened.all().map { it.register })
        assertEquals(ChainCheck.Intact(4, next.hash), RecordChain(file, clock).verify())
    }

    @Test
    fun `sealed records open only with the data key`() {
        val cipher = DataCipher.loadOrCreate(File(dir, "data.key"), FileKeySealer(File(dir, "dev-sealer.key")))
        val a = RecordChain(file, clock, cipher).append("AP", "ann", mapOf("what" to "Buy rope"))
        assertTrue(file.readText().startsWith("E1:"))
        assertEquals(ChainCheck.Intact(1, a.hash), RecordChain(file, clock, cipher).verify())
        assertEquals(-1L, (RecordChain(file, clock).verify() as ChainCheck.BrokenAt).seq)
    }
}
