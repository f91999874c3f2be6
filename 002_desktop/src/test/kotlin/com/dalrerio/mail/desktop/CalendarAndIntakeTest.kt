/*
 * Tests where the calendar, CalDAV, the intake queue and the quote check meet the desktop helpers,
 * each against a server or data it tears down afterwards. The companion init calls TestHome.ready
 * when the class loads, so the shared profile folder exists before Organiser or Accounts is
 * touched. The invitation test uses a MailLab that use closes. The CalDAV test runs a loopback
 * HttpServer that logs every request, and it points CalDav.labServer at that server until finally
 * resets it.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.calendar.Answer
import com.dalrerio.mail.core.calendar.Attendee
import com.dalrerio.mail.core.calendar.CalDav
import com.dalrerio.mail.core.calendar.CalendarEvent
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.organise.IntakeItem
import com.dalrerio.mail.core.organise.IntakeKind
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.organise.QuoteCheck
import com.dalrerio.mail.testlab.MailLab
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Invitations, CalDAV write-back and the certificate intake, through the pieces the work screens join. */
class CalendarAndIntakeTest {
    companion object {
        init { TestHome.ready() }
    }

    @Test
    fun `an invitation to the second mailbox is answered from that mailbox`() = runBlocking {
        MailLab().use { lab ->
            for (u in listOf("captain17@ship.example", "office17@ship.example", "agent17@port.example")) lab.addUser(u, "lab")
            Accounts.add(lab.account("captain17@ship.example"), "lab")
            Accounts.add(lab.account("office17@ship.example"), "lab")
            // The invitation lists only the second mailbox as attendee, so the answer must go out
            // from that mailbox and not from the first one added.
            val e = Organiser.calendar.fileInvitation(CalendarEvent(uid = "berth-17@port", title = "Berthing meeting", start = 0, end = 3_600_000,
                organiser = "agent17@port.example", attendees = listOf(Attendee("office17@ship.example")), method = "REQUEST"))!!
            CalendarInvites.answer(e, Answer.ACCEPTED)
            assertEquals(Answer.ACCEPTED, Organiser.calendar.all().single { it.id == e.id }.attendees.single().answer)
            // Exactly one mail must have been sent through the lab.
            val sent = lab.sent().single()
            assertEquals("office17@ship.example", (sent.from.single() as jakarta.mail.internet.InternetAddress).address)
            // Removing each line break that is followed by a space unfolds wrapped header lines,
            // so the attendee's mailto value is not split across lines.
            val raw = java.io.ByteArrayOutputStream().also { sent.writeTo(it) }.toString().replace(Regex("\r?\n "), "")
            assertTrue(raw.contains("mailto:office17@ship.example"), raw)
        }
    }

    @Test
    fun `a synced event is changed and deleted on its server, and Sync with the server down keeps it`() {
        val requests = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                requests += "${ex.requestMethod} ${ex.requestURI.path} ${ex.requestBody.readBytes().decodeToString()}"
                // DELETE gets 204 and any other method gets 201. The -1 tells HttpExchange that
                // there is no response body.
                ex.sendResponseHeaders(if (ex.requestMethod == "DELETE") 204 else 201, -1); ex.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}/"
        val a = Account("cal-17", Provider.YAHOO, "Ship", "master17@ship.example", "imap.example", 993, "smtp.example", 465)
        Accounts.add(a, "pw")
        CalDav.labServer = base
        try {
            // source joins the account id, the collection URL and the event URL with '|'. The PUT
            // and DELETE below are expected at that event URL.
            val e = Organiser.calendar.save(CalendarEvent(uid = "eta-17@ship", title = "ETA Rotterdam", start = 0, end = 3_600_000,
                source = "${a.id}|${base}cal/work/|${base}cal/work/eta-17.ics"))
            CalendarInvites.writeBack(e.copy(title = "ETA Rotterdam 0600"))
            // The change must produce exactly one PUT to the event's URL, carrying the new title
            // as SUMMARY.
            assertTrue(requests.single().startsWith("PUT /cal/work/eta-17.ics") && requests.single().contains("SUMMARY:ETA Rotterdam 0600"), requests.toString())
            CalendarInvites.writeBack(e, deleted = true)
            assertTrue(requests.last().startsWith("DELETE /cal/work/eta-17.ics"), requests.toString())
            // A uid with a "#n" suffix makes writeBack throw, for a change and for a delete alike.
            // The request count staying at 2 shows that nothing reached the server.
            assertThrows(CalDav.CalDavException::class.java) { CalendarInvites.writeBack(e.copy(uid = "eta-17@ship#1")) }
            assertThrows(CalDav.CalDavException::class.java) { CalendarInvites.writeBack(e.copy(uid = "eta-17@ship#0"), deleted = true) }
            assertEquals(2, requests.size)

            server.stop(0)
            // With the server stopped, sync must throw with a "did not answer" message, and the
            // synced event must remain in the calendar.
            val down = assertThrows(CalDav.CalDavException::class.java) { CalendarInvites.sync() }
            assertTrue(down.message!!.contains("did not answer"), down.message)
            assertNotNull(Organiser.calendar.all().singleOrNull { it.id == e.id })
        } finally {
            // Reset so that later tests do not reach this server.
            CalDav.labServer = null
            server.stop(0)
        }
    }

    @Test
    fun `the certificate form saved from Waiting to add closes the item it came from`() {
        // Both forms of source are tried: a bracketed message id and an account:uid pair.
        for (source in listOf("<cert-17@class.example>", "acct-17:42")) {
            IntakeDesk.queue.offer(IntakeItem(kind = IntakeKind.CERTIFICATE, source = source, accountId = "acct-17", uid = 42, subject = "Load Line certificate"))
            val i = IntakeDesk.waiting().single { it.source == source }
            // What CertificateForm closes when it saves the summary the screen hands it.
            IntakeDesk.queue.closeSource(IntakeKind.CERTIFICATE, IntakeDesk.source(IntakeDesk.summaryOf(i)))
            // The item must be gone from waiting once the source of its summary is closed.
            assertFalse(IntakeDesk.waiting().any { it.source == source }, source)
        }
    }

    @Test
    fun `a quote in another folder with the invoice's uid is still offered`() {
        val now = System.currentTimeMillis()
        val invoice = MessageSummary("qc17@ship.example", "QC", 7, "Ann <ann@qc17.example>", "Invoice 7", now, true, fromAddress = "ann@qc17.example")
        // The quote shares the invoice's account and uid 7 and differs only in folder, subject and
        // date. The index must therefore hold both entries for the quote to be offered.
        val quote = invoice.copy(folder = "Archive", subject = "Quotation 7", date = now - 86_400_000L)
        Organiser.index.put(listOf(invoice, quote))
        try {
            assertEquals(listOf("Quotation 7"), quoteCandidates(invoice).map { it.subject })
        } finally { Organiser.index.remove(listOf(invoice, quote).map { MailIndex.keyOf(it) }) }
    }

    @Test
    fun `the quote check reads a unit price and a total apart and still joins a spaced thousand with decimals`() {
        // The quoted Pilotage row carries two numbers and must still be read as 450, and "1
        // 250.00" must be joined into 1250.0. The invoiced side is split by tabs.
        val r = QuoteCheck.compare("Pilotage 450 450\nAgency fee 1 250.00", "Pilotage\t450\t480\nAgency fee\t1250.00")
        assertEquals(listOf(450.0 to 480.0, 1250.0 to 1250.0), r.rows.map { it.quoted to it.invoiced })
        // Only Pilotage, 450 quoted against 480 invoiced, is flagged. The agency fee matches at
        // 1250 on both sides.
        assertEquals(listOf("Pilotage"), r.flagged.map { it.description })
    }
}
