/*
 * Drives AssistantSession against Box, an in-memory mailbox with one account that records
 * searches, trashes and sends. ask plans the work, and anything destructive or outgoing stops as a
 * pending card until confirm: true does it and false declines. Box.read returns the same body for
 * every mail, which the question-answering step quotes back. The session keeps its history across
 * a declined card.
 */
package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.Provider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AssistantSessionTest {
    private val account = Account("a1", Provider.GMAIL, "Ops", "ana@fleet.example", "imap.example", 993, "smtp.example", 465)
    private val eta = MessageSummary("a1", "Ops", 7, "Harbour Agency <ops@harbour.example>", "ETA Rotterdam", 1_765_000_000_000, false)
    private val other = MessageSummary("a1", "Ops", 8, "Chandler <sales@chandler.example>", "Stores offer", 1_764_000_000_000, true)

    /** A mailbox in memory that records what was done to it. */
    private inner class Box : MailTools {
        val searched = mutableListOf<MailQuery>()
        val trashed = mutableListOf<MessageSummary>()
        val sent = mutableListOf<String>()
        override val accounts = listOf(account)
        // searched gains the query once per message tested, so first() is the first query. A match
        // needs all words in the subject and the from text, ignoring case.
        override suspend fun search(account: Account, q: MailQuery) = listOf(eta, other).filter { m ->
            searched += q
            q.words.all { m.subject.contains(it, true) } && (q.from == null || m.from.contains(q.from!!, true))
        }
        override suspend fun recent(account: Account, limit: Int) = listOf(eta, other).take(limit)
        // Every read returns this body, so answers quoting the date come from here.
        override suspend fun read(m: MessageSummary) =
            MessageDetail(m.subject, m.from, account.email, m.date, "We expect the vessel on 2026-12-20 at 06:00.", null, emptyList())
        override suspend fun send(account: Account, to: String, subject: String, body: String) { sent += "$to|$subject" }
        override suspend fun trash(items: List<MessageSummary>): Int { trashed += items; return items.size }
        override suspend fun move(items: List<MessageSummary>, folder: String) = items.size
        override suspend fun unsubscribe(m: MessageSummary) = "Unsubscribed."
        // Every send draws one "First time" concern, which the send card has to show.
        override fun sendConcerns(account: Account, to: String, subject: String, body: String) =
            listOf(OutgoingCheck.Concern("First time", "You have not written to $to before."))
    }

    @BeforeEach fun setUp() = StandIn.use()

    @Test fun `ask finds the mail, stops at trash with a card, and trashes only on approval`() = runBlocking {
        val box = Box()
        val s = AssistantSession("sk-good", AiModel.FAST, box, "Ana, the operator", "PC")
        val step = s.ask("Find the mail from harbour about ETA and move it to trash")
        // The search words come out lowercased, with only "eta" kept.
        assertEquals(listOf("eta"), box.searched.first().words)
        val card = step.pending!!
        // Trashing is marked destructive, and the card lists the single found mail.
        assertTrue(card.destructive)
        assertTrue(card.lines.single().contains("ETA Rotterdam"), card.lines.toString())
        assertTrue(box.trashed.isEmpty(), "nothing is trashed before approval")
        val done = s.confirm(true)
        assertEquals(listOf(eta), box.trashed)
        assertNull(done.pending)
        // The result text reports how many of how many were moved.
        assertEquals("Done: Moved 1 of 1 to Trash.", done.text)
    }

    @Test fun `a declined send is not done, and the session goes on with its history`() = runBlocking {
        val box = Box()
        val s = AssistantSession("sk-good", AiModel.FAST, box, "Ana", "PC")
        val card = s.ask("Reply to the mail from harbour about ETA saying we confirm").pending!!
        assertEquals("Send this email?", card.title)
        assertTrue(card.lines.contains("To: ops@harbour.example"), card.lines.toString())
        // Concerns appear on the card with a warning sign before their title.
        assertTrue(card.lines.any { it.startsWith("⚠ First time") }, card.lines.toString())
        // Declining answers in words and sends nothing.
        assertEquals("All right, I left it as it is.", s.confirm(false).text)
        assertTrue(box.sent.isEmpty())
        val next = s.ask("What does the mail from harbour about ETA say?")
        // After the decline, the session still answers, reading the mail's body.
        assertTrue(next.text!!.contains("2026-12-20"), next.text)
        // Confirming with no card waiting gives no new card.
        assertNull(s.confirm(true).pending, "nothing is waiting any more")
    }
}
