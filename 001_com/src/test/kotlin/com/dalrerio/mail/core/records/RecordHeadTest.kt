package com.dalrerio.mail.core.records

import com.dalrerio.mail.core.time.Clock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The head a profile ledger or backup keeps, checked against the records at the next start. */
class RecordHeadTest {
    @TempDir lateinit var dir: File

    /** A profile's first start records the head of its empty chain; after a kill the ledger still holds it. */
    @Test
    fun `a head kept while the chain was empty is passed by the entries written since`() {
        val file = File(dir, "records.jsonl")
        val chain = RecordChain(file, Clock { 1_800_000_000_000L })
        val kept = chain.head
        val last = chain.append("SU", "ann", mapOf("event" to "Setup"))
        assertEquals(ChainCheck.Intact(1, last.hash), RecordChain(file).verify(kept))
    }
}
