/*
 * Runs the AI helpers outside AiAssistant against the StandIn server, each next to the local step
 * whose output it is given: compare before explain, diff before explain and report, unsure before
 * ask. Text calls are judged by what their answer contains and structured calls by the fields read
 * from it. An answer that does not fit the schema is expected to give null, or an AiException from
 * parse.
 */
package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.MailPeek
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.Action
import com.dalrerio.mail.vessel.ReportKind
import java.time.ZoneOffset
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Claude helpers outside AiAssistant, each through ClaudeCalls to the stand-in. */
class ClaudeHelpersTest {
    @BeforeEach fun setUp() = StandIn.use()

    /**
     * n sets both the summary's number and its timestamp offset, so peeks with different n are
     * unequal and a brief item can be found by comparing its peek.
     */
    private fun peek(n: Long, from: String, subject: String, text: String) = MailPeek(
        MessageSummary("a1", "Ops", n, from, subject, 1_765_000_000_000 + n, false), from, null, null, text, emptyList(),
    )

    /**
     * brief is a suspend function, hence runBlocking.
     */
    @Test fun `inbox brief sorts each mail by category with due date and amount`() = runBlocking {
        val bill = peek(1, "Port Dues <billing@port.example>", "Port dues invoice", "Urgent: pay USD 3,200 by 2026-12-22.")
        val note = peek(2, "Agent <ops@agent.example>", "Berth", "Berth 4 is confirmed, fyi.")
        val b = BriefEngine.brief("sk-good", AiModel.FAST, listOf(bill, note), emptyList())
        assertTrue(b.byAi)
        val first = b.items.first { it.peek == bill }
        assertEquals(Category.URGENT, first.category)
        assertEquals("2026-12-22", first.due)
        assertEquals("USD 3,200", first.amount)
        assertEquals(Category.FYI, b.items.first { it.peek == note }.category)
    }

    @Test fun `the brief is written by the model the caller chose`() = runBlocking {
        var used = ""
        // The first onUsage argument is the model id actually sent, which shows brief keeps the
        // caller's model.
        ClaudeCalls.onUsage = { model, _, _, _ -> used = model }
        BriefEngine.brief("sk-good", AiModel.BETTER, listOf(peek(1, "Port Dues <billing@port.example>", "Port dues invoice", "Pay USD 3,200.")), emptyList())
        assertEquals(AiModel.BETTER.id, used)
    }

    @Test fun `mail against attachment - local mismatch, Claude's explanation and the PDF check`() {
        val mail = "Please find invoice INV-2291 for MV Nordic Star, total USD 12,400.00."
        val files = mapOf("invoice.txt" to "Invoice INV-2291 vessel MV Nordic Sky total USD 12,900.00")
        val found = AttachmentMatch.compare(mail, files)
        // Two fields differ: vessel (Nordic Star against Nordic Sky) and amount (12,400.00 against
        // 12,900.00). The invoice number matches and adds nothing.
        assertEquals(listOf("vessel", "amount"), found.map { it.what })
        assertTrue(AttachmentMatch.explain("sk-good", AiModel.FAST, found, mail, files).contains("Nordic"))
        // The PDF goes in as a name and base64 pair. Nordic Sky appears only in the file, so the
        // check must have read it.
        val pdf = Base64.getEncoder().encodeToString("%PDF-1.4 BT (Invoice INV-2291 MV Nordic Sky) Tj ET".toByteArray())
        assertTrue(AttachmentMatch.checkPdf("sk-good", AiModel.FAST, mail, listOf("inv.pdf" to pdf)).contains("Nordic Sky"))
    }

    @Test fun `clause comparison lists the change and embeds Claude's explanation`() {
        val changes = ClauseDiff.diff("1. Demurrage\nUSD 20,000 per day pro rata.", "1. Demurrage\nUSD 25,000 per day pro rata.")
        assertEquals(1, changes.size)
        val report = ClauseDiff.report(changes, ClauseDiff.explain("sk-good", AiModel.FAST, changes))
        assertTrue(report.contains("Claude on the changes") && report.contains("USD 20,000 per day pro rata. → "), report)
    }

    @Test fun `a capitalised Clause line starts a clause and a long first line keeps its number`() {
        val text = "Clause 23. Demurrage\nUSD 20,000 per day.\nClause 24. The owners shall pay the freight within five banking days of completion of discharge"
        // Each key drops the dot after the clause number, and the long first line is cut after a
        // whole word: it ends at "of", 70 characters, before "completion".
        assertEquals(listOf("Clause 23 Demurrage", "Clause 24 The owners shall pay the freight within five banking days of"),
            ClauseDiff.clauses(text).map { it.first })
    }

    @Test fun `dates the device cannot read are asked of Claude, one event a sentence`() {
        // A relative date such as "the day after arrival" cannot be read on the device, so unsure
        // flags that sentence once.
        val unsure = DateFinder.unsure("Plans", "The survey is planned for the day after arrival.")
        assertEquals(1, unsure.size)
        val asked = DateFinder.ask("sk-good", AiModel.FAST, listOf("Survey on 2026-12-28 at 10:00 in Rotterdam.", "ETA 2026-12-27."), zone = ZoneOffset.UTC)
        // The sentence with a clock time gives a timed event and the date-only one an all-day
        // event; the time is read in the zone passed.
        assertEquals(listOf(false, true), asked.map { it.allDay })
        assertEquals(java.time.Instant.parse("2026-12-28T10:00:00Z").toEpochMilli(), asked[0].start)
        assertTrue(asked.all { it.byAi })
    }

    @Test fun `fleet reports screened into a grid, one entry a report`() {
        val p = FleetReader.screen("sk-good", ReportKind.NOON, listOf(
            FleetReader.Report("1", "MV Nordic Star noon 2026-12-15. Speed: 12.5 kn"),
            FleetReader.Report("2", "MV Baltic Dawn noon 2026-12-15. Speed: 11 kn"),
        ))
        // Entries keep the order of the reports handed in.
        assertEquals(listOf("MV Nordic Star", "MV Baltic Dawn"), p.entries.map { it.vessel })
    }

    @Test fun `statement of facts read by Claude into timed events, then CSV`() {
        val events = SofEvents.ask("sk-good", AiModel.FAST, "Loading commenced 2026-12-10 08:00, completed 14:30.", ZoneOffset.UTC)
        assertEquals(1, events.size)
        // Loading runs from 08:00 to 14:30, which is 6.5 hours, so end minus start is 6.5 ×
        // 3,600,000 = 23,400,000 ms.
        assertEquals(6.5 * 3_600_000, (events[0].end!! - events[0].start).toDouble())
    }

    @Test fun `plain words to a rule - the grammar reads it, an answer off the schema is no rule`() {
        // rules reads the words with a local grammar and takes no key; the folder name comes from
        // the list passed in.
        val r = RuleWords.rules("move mail from harbour to agents", listOf("Agents"))!!
        assertEquals(listOf<Action>(Action.MoveTo("Agents")), r.actions)
        // When the reply is off the schema, ask returns null rather than a guessed rule.
        assertNull(RuleWords.ask("odd-key", AiModel.FAST, "file mail from the agent", listOf("Agents"), emptyList()))
    }

    @Test fun `sanctions explanation, clarification draft and approval summary are text calls`() {
        // The explanation names the party with its IMO number, and the approval summary carries
        // the recipient line.
        val why = SanctionsExplain.explain("sk-good", AiModel.FAST, "Nordic Trading LLC", "9123456", "nordic.example", emptyList())
        assertTrue(why.contains("Nordic Trading LLC, IMO 9123456"), why)
        val ask = SanctionsExplain.clarification("sk-good", AiModel.FAST, "Nordic Trading LLC", "", "", emptyList(), "Eagle Lines")
        assertTrue(ask.contains("Nordic Trading LLC"), ask)
        val sum = ApprovalSummary.summarise("sk-good", AiModel.FAST, "ana@fleet.example", "buyer@x.example", "", "Offer", "We offer 5,000 t at USD 410.")
        assertTrue(sum.contains("To: buyer@x.example"), sum)
    }

    @Test fun `a brief answer off the schema is reported, not guessed`() {
        val e = assertThrows(AiException::class.java) {
            // parse is called directly, so this error path needs no server.
            FleetReader.parse("not json")
        }
        assertEquals("Claude's answer could not be read. Try again.", e.message)
    }
}
