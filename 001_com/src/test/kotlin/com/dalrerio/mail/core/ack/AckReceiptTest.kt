/*
 * Checks that a read receipt is matched by the ref in brackets in its subject, not by the request
 * title alone. Two requests go to the same master, one with an empty ref and one with a ref. The
 * receipt is recognised by its multipart/report disposition-notification Content-Type.
 */
package com.dalrerio.mail.core.ack

import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.time.Clock
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A read receipt lands on the request it names, never on one asked without a ref. */
class AckReceiptTest {
    @TempDir lateinit var dir: File

    @Test fun `a receipt for one of two requests is booked on that one`() {
        val now = 1_800_000_000_000L
        // The record chain and the register read the same fixed clock, and keyOf turns each
        // address into the recipient key.
        val register = AckRegister(RecordChain(File(dir, "records.jsonl"), Clock { now }), Clock { now }, AckMail::keyOf)
        val master = AckRecipient("master@nordic.example", "Capt. Lund", false)
        // An empty ref: a receipt can only name this request by its title.
        val old = register.request("", "Instruction 7", AckLevel.RECEIVED, now + 86_400_000, "ops@ourline.com", listOf(master))
        val circular = register.request("OPS/2026-120", "Circular 12/2026", AckLevel.RECEIVED, now + 86_400_000, "ops@ourline.com", listOf(master))
        val receipt = mapOf("Content-Type" to "multipart/report; report-type=disposition-notification; boundary=x")
        // The ref argument is null, so the "[OPS/2026-120]" in the subject alone picks the
        // circular.
        assertEquals(AckMail.Outcome.Recorded(circular.id, master.key, AckKind.READ_RECEIPT),
            AckMail.process(register, master.address, "Read: Circular 12/2026 [OPS/2026-120]", "", receipt, null, { false }, now))
        // The subject carries only the old request's title, so nothing is booked.
        assertEquals(AckMail.Outcome.Nothing,
            AckMail.process(register, master.address, "Read: Instruction 7", "", receipt, "", { false }, now))
        // The old request's only row keeps no receipt time.
        assertEquals(null, register.matrix(old).single().readReceiptAt)
    }
}
