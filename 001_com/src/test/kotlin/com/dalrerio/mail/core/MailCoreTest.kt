/*
 * Checks the core mail pieces end to end: provider auto-setup, spell check, contact import and
 * export, recipient quoting, tasks and notes from a mail, XLSX round trips, passkey expiry against
 * a wound-back clock, and template filling. Storage and the MX lookup are passed in as lambdas, so
 * no test touches disk or DNS. One test swaps the shared MailEngine clock and must put it back.
 */
package com.dalrerio.mail.core

import com.dalrerio.mail.core.mail.Access
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.AutoSetup
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.time.Clock
import jakarta.mail.MessagingException
import jakarta.mail.internet.InternetAddress
import org.junit.jupiter.api.assertThrows
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.Tls
import com.dalrerio.mail.core.mail.Xlsx
import com.dalrerio.mail.core.mail.XlsxWriter
import com.dalrerio.mail.core.notes.Note
import com.dalrerio.mail.core.notes.NoteStore
import com.dalrerio.mail.core.people.Contact
import com.dalrerio.mail.core.people.ContactBook
import com.dalrerio.mail.core.tasks.TaskStore
import com.dalrerio.mail.core.text.SpellCheck
import com.dalrerio.mail.core.templates.Template
import com.dalrerio.mail.core.templates.TemplateFill
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MailCoreTest {

    @Test
    fun `auto-setup knows a provider by domain, else by MX host, else not at all`() {
        // The lambda is the MX lookup. It throws, so the test fails if a known domain still
        // triggers a lookup.
        val gmail = AutoSetup.find("Ann@GMail.com") { error("no MX lookup for a known domain") }!!
        assertEquals(Provider.GMAIL, gmail.provider)
        assertEquals("imap.gmail.com" to 993, gmail.imapHost to gmail.imapPort)
        // An unknown domain whose MX host is Outlook's protection host is taken as Microsoft, with
        // STARTTLS on port 587 for sending.
        val office = AutoSetup.find("ops@shipco.example") { listOf("shipco-example.mail.protection.outlook.com.") }!!
        assertEquals(Provider.MICROSOFT, office.provider)
        assertEquals(Tls.STARTTLS to 587, office.smtpTls to office.smtpPort)
        assertTrue(office.note.startsWith("Found from your domain"))
        // An MX host of no known provider gives null. So does a string that is not an address,
        // before any lookup is made.
        assertNull(AutoSetup.find("ops@other.example") { listOf("mx.other.example") })
        assertNull(AutoSetup.find("not an address") { error("not asked") })
    }

    @Test
    fun `spell check knows English and shipping words and flags a slip`() {
        // Shipping terms such as demurrage and laytime must pass; only the misspelt word is
        // reported.
        val misses = SpellCheck.check("Please confirm the demurrage and laytime recieved on the bunker invoice.")
        assertEquals(listOf("recieved"), misses.map { it.word })
        assertTrue("received" in SpellCheck.suggest("recieved"))
    }

    @Test
    fun `address book learns a sender and reads vCard and CSV back`() {
        var saved: ByteArray? = null
        // The save lambda captures the bytes, and a second book loads them, so the round trip runs
        // through the stored form.
        val book = ContactBook(save = { saved = it })
        book.learn(MessageSummary("a", "A", 1, "Ann Lee", "Hi", 1000L, false, fromAddress = "ann@ship.example"))
        book.flush()
        val again = ContactBook(load = { saved })
        assertEquals("Ann Lee <ann@ship.example>", again.byEmail("ann@ship.example")!!.mailbox)
        val back = again.parseContactFile(again.vcards())
        assertEquals(listOf("ann@ship.example"), back.flatMap { it.emails })
        // The quoted last name keeps its comma, and the two name columns join with a space into
        // "Bo Ng, Jr".
        val csv = again.parseCsv("First Name,Last Name,E-mail Address,Company\nBo,\"Ng, Jr\",bo@port.example,Port Co\n")
        assertEquals("Bo Ng, Jr", csv.single().name)
        assertEquals("Port Co", csv.single().company)
    }

    @Test
    fun `a contact whose name holds a comma is one recipient on the To line`() {
        val account = Account("a", Provider.CUSTOM, "A", "a@x.example", "imap.x.example", 993, "smtp.x.example", 465)
        // mailbox quotes a name that holds a comma, so the address parser sees one recipient, not
        // two.
        val to = Contact(name = "Ng, Bo", emails = listOf("bo@port.example")).mailbox
        assertEquals(listOf("bo@port.example"),
            MailEngine.draftMessage(account, to, "", "", "Hi", "", "", null).allRecipients.map { (it as InternetAddress).address })
    }

    @Test
    fun `a task from a mail is made once and a note keeps its mail`() {
        val tasks = TaskStore()
        val m = MessageSummary("a", "A", 7, "Ann", "Send the SOF", 0L, true, messageId = "<1@x>")
        val t = tasks.fromMail(m)
        assertEquals("Send the SOF", t.text)
        assertEquals("Send the SOF" to "a", t.fromSubject to t.fromAccount)
        // A second fromMail for the same mail must hand back the very same task object, not a new
        // one.
        assertSame(t, tasks.fromMail(m))
        val notes = NoteStore()
        val n = notes.save(Note(text = "call agent", aboutMessageId = "<1@x>"))
        assertEquals(listOf(n), notes.about("<1@x>"))
    }

    @Test
    fun `xlsx written reads back through the reader`() {
        val sheet = XlsxWriter.Sheet("Mail", listOf("Subject", "Count"),
            listOf(listOf(XlsxWriter.text("Bunker invoice"), XlsxWriter.count(3))))
        // Written with a UTC offset. The read-back text is only checked to contain the cell
        // values.
        val text = Xlsx.toText(XlsxWriter.write(listOf(sheet), ZoneOffset.UTC))
        assertTrue(text.contains("Bunker invoice"), text)
        assertTrue(text.contains("3"), text)
    }

    @Test
    fun `winding the clock back doesn't bring an ended passkey back`() {
        val pass = Access("p", "Office", "the office", expiresAt = 2_000_000_000_000L)
        val account = Account("a", Provider.CUSTOM, "A", "a@x.example", "imap.x.example", 993, "smtp.x.example", 465, access = pass)
        try {
            // The clock first moves past expiry and then back before it. The passkey stays refused
            // both times, and trustedNow keeps the later time rather than the wound-back one.
            MailEngine.clock = Clock { 2_000_000_000_001L }
            assertThrows<MessagingException> { MailEngine.requireUsable(account) }
            MailEngine.clock = Clock { 1_900_000_000_000L }
            assertThrows<MessagingException> { MailEngine.requireUsable(account) }
            assertEquals(2_000_000_000_001L, MailEngine.trustedNow())
        } finally {
            // clock is shared state on MailEngine, so restoring it in finally keeps later tests on
            // the system clock even when an assertion fails.
            MailEngine.clock = Clock.SYSTEM
        }
    }

    @Test
    fun `a template asks only for what isn't known and fills the rest`() {
        val t = Template("t", "ETA notice", "ETA {vessel} at {port}", "Dear {name},\n\n{vessel} arrives {ETA}.\n\n{me}")
        // Placeholders are listed in order of first appearance, subject before body, leaving out
        // known ones. {name} and {me} are never asked for.
        assertEquals(listOf("port", "ETA"), TemplateFill.fields(t, mapOf("vessel" to "Eagle Star")))
        assertEquals(listOf("vessel", "port", "ETA"), TemplateFill.fields(t, emptyMap()))
        val body = TemplateFill.fill(t.body, mapOf("vessel" to "Eagle Star", "ETA" to "3 May 0600"), LocalDate.of(2026, 5, 1))
        // An unfilled {name} becomes Sir/Madam, and an unfilled {me} is dropped together with the
        // blank line before it.
        assertEquals("Dear Sir/Madam,\n\nEagle Star arrives 3 May 0600.", body)
        // In the subject, a field with no value shows in brackets, as [port].
        assertEquals("ETA Eagle Star at [port]", TemplateFill.fill(t.subject, mapOf("vessel" to "Eagle Star")))
    }
}
