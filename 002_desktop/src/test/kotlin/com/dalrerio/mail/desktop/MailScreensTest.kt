/*
 * Checks reader and list behaviour against a MailLab server: flag toggling, the attachment check
 * on a sent report, blocked-sender rules for mail the new-mail watcher has not passed, and
 * forwarding a calendar file. user.home is pointed at a fresh temp directory before the lab
 * starts, so app files from other runs are not read. Each test takes a new mailbox from mailbox(),
 * whose counter gives purser1, purser2 and so on. Rows are read through inboxFetch, as the inbox
 * screen reads them.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.dalrerio.mail.core.ai.AttachmentMatch
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.testlab.MailLab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files

/** Flag toggle, the attachment check, rules on listed mail and forwarded file types, against the lab mail server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailScreensTest {
    private lateinit var lab: MailLab
    /**
     * Counter for mailbox addresses. PER_CLASS keeps one instance, so addresses never repeat
     * within a run.
     */
    private var n = 0

    @BeforeAll
    fun start() {
        System.setProperty("user.home", Files.createTempDirectory("eaglemail-follow").toString())
        lab = MailLab()
    }

    @AfterAll
    fun stop() = lab.close()

    private fun mailbox(): Account {
        val address = "purser${++n}@ship.example"
        lab.addUser(address, "pw")
        // The account is registered with its password, so inboxFetch, which is given only the
        // account, can sign in.
        return lab.account(address).also { Accounts.add(it, "pw") }
    }

    /**
     * Defaults to Place.ALL. The rows of the fetch result are the list the screen would show.
     */
    private fun list(a: Account, place: Place = Place.ALL) = runBlocking { inboxFetch(place, listOf(a)) }.rows

    @Test
    fun `Flag on the open mail sets the flag, and pressed again after the list reloads it takes it off`() = runBlocking {
        val a = mailbox()
        lab.deliver("agent@port.example", a.email, "Bunkers", "Quantity attached.")
        val opened = list(a).single()
        val open = mutableStateOf<MessageSummary?>(opened)
        val note = mutableStateOf("")
        // Builds a fresh shortcut collector over the given rows and emits FLAG, as pressing the
        // shortcut on the open mail would. note receives the status text.
        suspend fun press(rows: List<MessageSummary>) = coroutineScope {
            InboxShortcutCollector(rows, this, LazyListState(), open, mutableStateOf(0), FocusRequester(), { it }, rows,
                mutableStateOf(rows), mutableStateOf(emptySet()), this, listOf(a), note, mutableStateOf(emptySet()),
                mutableStateOf(null)).emit(Shortcut.FLAG)
        }
        press(list(a))
        assertEquals("Flagged", note.value)
        assertTrue(list(a).single().flagged)
        // The open copy still says unflagged; the reloaded row decides.
        press(list(a))
        assertEquals("Flag removed", note.value)
        // The flag is read back from a new fetch each time, so the assertions check the server,
        // not the in-memory rows.
        assertFalse(list(a).single().flagged)
    }

    @Test
    fun `the attachment check reads the text files of the report and names what disagrees with the mail`() = runBlocking {
        val a = mailbox()
        // The mail names one invoice, vessel and amount. invoice.txt disagrees on all three
        // (INV-2014, another vessel, USD 15,200.00), while copy.txt matches.
        MailEngine.send(a, "pw", a.email, "Invoice", "Please pay invoice INV-2041 for M/V EAGLE STAR, USD 12,500.00.",
            attachments = listOf(
                OutgoingAttachment("invoice.txt", "text/plain", "Invoice INV-2014\nM/V SEA HAWK\nTotal USD 15,200.00\n".toByteArray()),
                OutgoingAttachment("copy.txt", "text/plain", "Invoice INV-2041\nM/V EAGLE STAR\nTotal USD 12,500.00\n".toByteArray())))
        val m = list(a).single()
        val d = MailEngine.open(a, "pw", m.uid, m.folder)
        // The report content holds the attachments' text; the !! requires that one is made for
        // this mail.
        val content = attachmentReportContent(a, m)!!
        // As the reader's "Check files against the mail" does.
        val files = AttachmentMatch.split(content.text, d.attachments).filterValues { it.isNotBlank() }
        val found = AttachmentMatch.compare(d.text.orEmpty(), files)
        assertEquals(setOf("invoice.txt", "copy.txt"), files.keys)
        // Mismatches come in the order vessel, invoice number, amount, and all of them belong to
        // invoice.txt, so copy.txt produced none.
        assertEquals(listOf("vessel", "invoice number", "amount"), found.map { it.what })
        assertTrue(found.all { it.file == "invoice.txt" })
    }

    @Test
    fun `new mail from a blocked sender listed before the watcher's pass still goes to Junk`() = runBlocking {
        val a = mailbox()
        lab.deliver("bunker@fuel.example", a.email, "Offer 1", "Prices.")
        val first = list(a).single()
        // The watcher's first pass only takes the mark.
        val watch = launch(Dispatchers.IO) { NewMailWatch.run() }
        // Polls every 50 ms, for up to 20 s, until a mail one uid past the first no longer counts
        // as passed. That is the sign the watcher's mark stands at the first mail.
        withTimeout(20_000) { while (NewMailWatch.passed(first.copy(uid = first.uid + 1))) delay(50) }
        watch.cancel()
        // The block rule is saved after the watcher stopped, so only the explicit rules run below
        // can act on the next mail.
        blockSenderToJunk(a, "pw", first)
        try {
            lab.deliver("bunker@fuel.example", a.email, "Offer 2", "Prices again.")
            val rows = list(a)
            val arrived = rows.filter { it.subject == "Offer 2" }
            // Offer 2 lies past the mark and is not yet passed, while Offer 1 is.
            assertFalse(NewMailWatch.passed(arrived.single()))
            assertTrue(NewMailWatch.passed(first))
            // The list indexes what it brought, as InboxScreen does, before the watcher's next pass files it.
            Organiser.index.put(rows.filter { !it.folder.equals("INBOX", true) || NewMailWatch.passed(it) })
            // The rule moves the one arrived mail, leaving only Offer 1 in INBOX.
            assertEquals("Rules: 1 moved.", Organiser.fileAndRunRules(a, "pw", arrived))
            assertEquals(listOf("Offer 1"), list(a, Place(a.id, "INBOX")).map { it.subject })
        } finally {
            // The block rule is removed in finally, so this sender's mail is not filed away in
            // later tests.
            Organiser.saveRules(Organiser.rules.filterNot { it.blocks == "bunker@fuel.example" })
        }
    }

    @Test
    fun `a forwarded invitation keeps its calendar type and reads as an invitation where it lands`() = runBlocking {
        val a = mailbox()
        // A minimal VCALENDAR with one event, using CRLF line endings.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:1@port\r\nSUMMARY:Pilot boarding\r\nDTSTART:20300101T080000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        MailEngine.send(a, "pw", a.email, "Boarding", "See the invitation.",
            attachments = listOf(OutgoingAttachment("invite.ics", "text/calendar", ics.toByteArray())))
        val m = list(a).single()
        var forwarded: Draft? = null
        // FORWARD is emitted through the reader's handler. The draft it builds is caught in
        // forwarded instead of going to a compose window.
        ReaderEmitHandler({ forwarded = it }, m, a, mutableStateOf(MailEngine.open(a, "pw", m.uid, m.folder)), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), this, mutableStateOf(false)).emit(Shortcut.FORWARD)
        val file = forwarded!!.files.single()
        // The attachment must keep the text/calendar type, as the check on the receiving side
        // below depends on it.
        assertEquals("text/calendar", file.mime)

        val b = mailbox()
        // Sends the forwarded subject, body and file to a second mailbox. Its opened copy must
        // show the event text in its ics field.
        MailEngine.send(a, "pw", b.email, forwarded!!.subject, forwarded!!.body, attachments = listOf(file))
        val got = list(b).single()
        assertTrue(MailEngine.open(b, "pw", got.uid, got.folder).ics.orEmpty().contains("Pilot boarding"))
    }
}
