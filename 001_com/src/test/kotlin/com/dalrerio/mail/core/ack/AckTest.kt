/*
 * Checks signing and level ordering on AckResponse values, and reading reply text with
 * AckReplyParser, without a register. The signature binds the ref and the statement's fields. The
 * parser tells an ACK for the asked ref from an ACK for another ref the predicate knows, and from
 * plain words.
 */
package com.dalrerio.mail.core.ack

import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The parts of acknowledgements that stand in the build while AckRegister waits for RecordChain. */
class AckTest {
    @Test fun `a signed tap verifies for its own ref only, and any change to the statement breaks it`() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // A mixed-case recipient, so the test can show case and spaces do not matter.
        val r = AckResponse("req-1", "Master@Nordic.example", AckLevel.WILL_COMPLY, AckKind.SIGNED_TAP, 1_765_000_000_000)
        val signed = r.copy(signature = AckSignature.sign(keys.private, "OPS/2026-114", r))
        // A copy whose recipient has spaces and lower case still verifies, so the recipient is
        // normalised before it is signed and checked.
        assertTrue(AckSignature.verify(keys.public, "OPS/2026-114", signed.copy(recipient = " master@nordic.example ")))
        // The same signature under another ref fails.
        assertFalse(AckSignature.verify(keys.public, "OPS/2026-115", signed))
        // Changing the level breaks the signature.
        assertFalse(AckSignature.verify(keys.public, "OPS/2026-114", signed.copy(level = AckLevel.RECEIVED)))
        // A higher level satisfies a lower one, but not the other way round.
        assertTrue(AckLevel.WILL_COMPLY.satisfies(AckLevel.READ_UNDERSTOOD) && !AckLevel.RECEIVED.satisfies(AckLevel.WILL_COMPLY))
    }

    @Test fun `an ACK ref reply is read, another known ref is told apart, noise is none`() {
        val asked = AckReplyParser.instruction("OPS/2026-114", AckLevel.RECEIVED)
        // The instruction's text after "replying " is what the recipient types. It parses as
        // Acknowledged even though the predicate knows no ref.
        assertEquals(AckReplyParser.Result.Acknowledged("OPS/2026-114"),
            AckReplyParser.parse("Re: ${asked.substringAfter("replying ")}", "OPS/2026-114") { false })
        // A lowercase ref that the predicate knows comes back upper-cased as OtherRef.
        assertEquals(AckReplyParser.Result.OtherRef("OPS/2026-113"),
            AckReplyParser.parse("ack ops/2026-113 thanks", "OPS/2026-114") { it == "OPS/2026-113" })
        // Words without "ACK" and a ref give None.
        assertEquals(AckReplyParser.Result.None, AckReplyParser.parse("Acknowledged, will do", "OPS/2026-114") { false })
    }
}
