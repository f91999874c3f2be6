/*
 * Checks ClaudeCalls and the AiNotes and NoonReports helpers against the local server that StandIn
 * starts. Each case picks its own key, because the tests expect each key to draw a different
 * answer: acceptance, refusal, rate limit, no credit, an empty or declined answer, or a reply off
 * the schema.
 */
package com.dalrerio.mail.core.ai

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ClaudeCallsTest {
    private val mail = AiMail(
        from = "Agent <ops@harbour.example>",
        subject = "Invoice 4471",
        body = "Please pay USD 12,400 by 2026-12-20. Can you confirm the vessel MV Nordic Star?",
        myName = "Ana",
    )

    /**
     * use() also resets beforeCall and onUsage to no-ops, so hooks that one test sets do not carry
     * into the next.
     */
    @BeforeEach fun setUp() = StandIn.use()

    @Test fun `test the key - a good key passes, a refused one says why`() {
        // testKey returns null when the key works and a message for the user when it does not.
        assertNull(ClaudeCalls.testKey("sk-good"))
        assertEquals("Your Claude API key was not accepted. Check it in AI settings.", ClaudeCalls.testKey("bad-key"))
    }

    @Test fun `the gate and the meter apply to every call`() {
        var metered = 0L
        // The hook gets the model id, the input and output counts and a fourth value; summing the
        // two counts means any metered call lifts the total above zero.
        ClaudeCalls.onUsage = { _, input, output, _ -> metered += input + output }
        ClaudeCalls.testKey("sk-good")
        assertTrue(metered > 0)
        // beforeCall runs before each call, and the message of an AiException it throws is what
        // testKey returns.
        ClaudeCalls.beforeCall = { throw AiException("AI comes with the Pro plan.") }
        assertEquals("AI comes with the Pro plan.", ClaudeCalls.testKey("sk-good"))
    }

    @Test fun `call errors - rate limit, no credit, empty answer, refusal`() {
        assertEquals("Too many requests or no credit left on your Claude account. Try again shortly.", ClaudeCalls.testKey("busy-1"))
        assertTrue(ClaudeCalls.testKey("broke-1")!!.startsWith("Your Claude account has no credit left"))
        assertEquals("Claude returned nothing. Try again.", ClaudeCalls.testKey("mute-1"))
        assertEquals("Claude declined to answer the test.", ClaudeCalls.testKey("shy-1"))
    }

    @Test fun `notes card fills the schema from the mail`() {
        val n = AiNotes.ask("sk-good", AiModel.FAST, mail)
        assertTrue(n.byAi)
        assertTrue(n.gist.startsWith("Please pay"), n.gist)
        assertTrue("2026-12-20" in n.dates, n.dates.toString())
        assertTrue(n.amounts.any { it.contains("12,400") }, n.amounts.toString())
    }

    @Test fun `better model asks through the server-side fallback`() {
        val n = AiNotes.ask("sk-good", AiModel.BETTER, mail)
        assertTrue(n.byAi)
    }

    @Test fun `noon report read by Claude, and an answer off the schema gives an unusable row`() {
        val body = "Noon report MV Nordic Star 2026-12-15. Position 51N 003E, speed 12.5 kn, ETA 2026-12-18 06:00."
        val row = NoonReports.ask("sk-good", AiModel.FAST, "Noon report", body)
        assertEquals("MV Nordic Star", row.vessel)
        assertTrue(row.isUsable, row.toString())
        // An answer off the schema gives an unusable row with an empty vessel, not an exception.
        val odd = NoonReports.ask("odd-key", AiModel.FAST, "Noon report", body)
        assertFalse(odd.isUsable)
        assertEquals("", odd.vessel)
    }
}
