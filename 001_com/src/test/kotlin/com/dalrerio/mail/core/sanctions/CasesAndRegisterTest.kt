package com.dalrerio.mail.core.sanctions

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.plan.ProfileExtras
import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.ref.BlockIssuer
import com.dalrerio.mail.core.ref.CorrespondenceRegister
import com.dalrerio.mail.core.ref.RefFormat
import com.dalrerio.mail.core.ref.RefNumberer
import com.dalrerio.mail.core.ref.RefPart
import com.dalrerio.mail.core.ref.RefSeries
import java.io.File
import java.nio.file.Files
import java.time.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The record-chain jobs: watchlist, screenings, cases, the own-party check, numbering and the mail register. */
class CasesAndRegisterTest {
    private val tmp: File = Files.createTempDirectory("cases").toFile()
    private val chain = RecordChain(File(tmp, "records.log"))
    private val store = ListStore(File(tmp, "lists.db"))
    private val record = ScreeningRecord(chain, store) { "OFAC SDN 16 Dec 2026" }
    private val cases = SanctionsCases(chain)

    private val tanker = Listed(ListSource.OFAC, "9001", PartyType.VESSEL, "KURDOS III", imo = "9312456")
    private val trader = Listed(ListSource.OFAC, "9002", PartyType.ENTITY, "HARBOURLINE TRADING", domains = listOf("harbourline.example.com"))
    private val ukTrader = Listed(ListSource.UK, "2", PartyType.ENTITY, "HARBOURLINE TRADING", domains = listOf("harbourline.example.com"))
    private val ukOther = Listed(ListSource.UK, "3", PartyType.ENTITY, "OTHER HARBOURLINE", domains = listOf("harbourline.example.com"))

    @AfterEach
    fun done() { store.close(); tmp.deleteRecursively() }

    private fun fill(source: ListSource, vararg l: Listed) = store.replace(source, "", "") { put -> l.forEach(put) }

    @Test
    fun `the watchlist is rescreened after an update and reports only new, uncleared matches`() {
        val ship = record.watch("Kurdos III", "ops", PartyType.VESSEL, imo = "9312456")
        val firm = record.watch("Harbourline", "ops", PartyType.ENTITY, domain = " Harbourline.Example.com ")
        assertThrows(IllegalArgumentException::class.java) { record.watch(" ", "ops") }
        assertTrue(record.rescreen("ops").isEmpty())
        assertEquals("No new matches", record.screenings().first().data["result"])

        fill(ListSource.OFAC, tanker, trader)
        val first = record.rescreen("ops")
        assertEquals(setOf(ship.id to "OFAC:9001", firm.id to "OFAC:9002"), first.map { it.first.id to it.second.listed.key }.toSet())
        assertTrue(record.rescreen("ops").isEmpty())     // already known: nothing new

        record.clear(firm.id, "UK:2", "Different company, checked the register", "officer")
        record.unwatch(ship.id, "officer")
        assertEquals(listOf(firm.id), record.watchlist().map { it.id })
        assertEquals(mapOf("UK:2" to "Different company, checked the register"), record.watchlist().single().cleared)

        fill(ListSource.UK, ukTrader, ukOther)
        assertEquals(listOf("UK:3"), record.rescreen("ops").map { it.second.listed.key })
        assertEquals(setOf("OFAC:9002", "UK:2", "UK:3"), record.watchlist().single().hits.toSet())
    }

    @Test
    fun `a screening is recorded with its hits and then decided`() {
        fill(ListSource.OFAC, tanker)
        val (entry, hits) = record.screen(listOf(Party("", PartyType.VESSEL, imo = "9312456", found = "IMO 9312456")),
            "Mail from\tbroker", "Inbox", "ops")
        assertEquals("OFAC:9001", hits.single().listed.key)
        assertEquals("1", entry.data["hits"])
        assertEquals("Mail from broker", entry.data["what"])
        assertEquals("OFAC SDN 16 Dec 2026", entry.data["lists"])
        assertTrue(entry.data["result"]!!.contains("KURDOS III (OFAC SDN, exact)"), entry.data["result"])

        record.decide(entry.id, "Fixture declined", "master")
        val now = record.screenings().single()
        assertEquals(entry.id, now.id)
        assertEquals("Fixture declined", now.data["decision"])
        assertThrows(IllegalArgumentException::class.java) { record.decide(entry.id, " ", "master") }
        assertThrows(IllegalArgumentException::class.java) { record.decide("SC-999999", "x", "master") }
    }

    @Test
    fun `a case is noted, escalated, decided, reopened and printed with its history`() {
        fill(ListSource.OFAC, tanker)
        val (entry, hits) = record.screen(listOf(Party("Kurdos III", PartyType.VESSEL, imo = "9312456", found = "IMO 9312456")), "Mail", "Inbox", "ops")
        val c = cases.open(entry.id, hits.single(), "Inbox: Laycan", "ops")
        assertEquals(SanctionsCases.Status.OPEN, c.status)
        assertEquals(c.id, cases.open(entry.id, hits.single(), "Inbox: again", "ops").id)   // no second open case
        assertEquals(1, cases.all().size)

        assertEquals(1, cases.note(c.id, "Asked the broker\nfor the registry", "ops").notes.size)
        val up = cases.escalate(c.id, "compliance@owner.example", "ops")
        assertEquals(SanctionsCases.Status.ESCALATED, up.status)
        val (subject, body) = cases.escalationMail(up, "Master", "OFAC SDN 16 Dec 2026")
        assertEquals("Sanctions case ${c.id}: Kurdos III may be KURDOS III (OFAC SDN)", subject)
        assertTrue(body.contains("Asked the broker for the registry") && body.endsWith("Master"), body)

        assertThrows(IllegalArgumentException::class.java) { cases.decide(c.id, SanctionsCases.Status.ESCALATED, "x", "dpa") }
        val closed = cases.decide(c.id, SanctionsCases.Status.BLOCKED, "Same IMO", "dpa", now = 1_000L)
        assertFalse(closed.open)
        assertEquals("dpa", closed.decidedBy)
        assertTrue(cases.open().isEmpty())

        val again = cases.reopen(c.id, "New registry papers", "dpa")
        assertEquals(SanctionsCases.Status.OPEN, again.status)
        assertEquals("Same IMO", again.reason)                     // the earlier decision stays
        assertTrue(again.notes.last().endsWith("dpa: Reopened: New registry papers"))
        assertEquals(6, cases.history(c.id).size)                  // open, note, escalate, decide, reopen, note
        val pdf = cases.pdf(again, "OFAC SDN 16 Dec 2026", "Harbour Ship Management")
        assertEquals("%PDF", String(pdf.copyOfRange(0, 4), Charsets.US_ASCII))

        cases.decide(c.id, SanctionsCases.Status.CLOSED, "Done", "dpa")
        assertThrows(IllegalArgumentException::class.java) { cases.escalate(c.id, "x", "ops") }
        assertNull(cases.byId("SCC-999999"))
        assertThrows(IllegalArgumentException::class.java) { cases.note("SCC-999999", "x", "ops") }
    }

    @Test
    fun `the daily own-party check screens the vessel, companies and counterparties`() {
        fill(ListSource.OFAC, tanker, trader)
        fun item(kind: ProfileExtras.Kind, name: String, party: String, email: String) =
            ProfileExtras.Item("X", kind, name, "", party, email, 0, "", "ops", 0)
        val extras = listOf(
            item(ProfileExtras.Kind.PARTY, "Charterers", "", "chartering@harbourline.example.com"),
            item(ProfileExtras.Kind.CONTACT, "Agent", "Port Agency", "agent@gmail.com"),
            item(ProfileExtras.Kind.CERTIFICATE, "Safety certificate", "Flag", "cert@flag.example"),
        )
        val setup = mapOf("vessel" to "Kurdos III", "imo" to "IMO 9312456", "manager" to "Harbour Ship Management",
            "name" to "Own Co", "profile" to "PERSONAL")
        val parties = OwnParties.of(setup, extras)
        assertEquals(listOf("Own vessel", "Managing company", "Party: Charterers", "Emergency or key contact: Agent"),
            parties.map { it.found })
        assertEquals("9312456", parties.first().imo)
        assertEquals("", parties.last().domain)                    // free mail is no company domain
        assertEquals("", OwnParties.of(mapOf("vessel" to "X", "imo" to "1234568"), emptyList()).single().imo)

        val (_, hits) = record.screen(parties, "Daily check", "Daily own-ship check", "Eagle Mail (daily check)")
        assertEquals(setOf("OFAC:9001", "OFAC:9002"), hits.filter { it.strength != Strength.POSSIBLE }.map { it.listed.key }.toSet())
        assertEquals("Charterers", OwnParties.roleOf("ops@harbourline.example.com", extras))
        assertNull(OwnParties.roleOf("someone@gmail.com", extras))
    }

    @Test
    fun `reference numbers come from blocks in order, run out, and void the rest when the period ends`() {
        var now = Instant.parse("2026-12-16T10:00:00Z").toEpochMilli()
        val series = RefSeries("OUT", "Outgoing", RefFormat(listOf(RefPart.Fixed("HSM"), RefPart.Department, RefPart.Year4, RefPart.Number(4)), separator = '/'))
        val issuer = BlockIssuer()
        val numberer = RefNumberer("bridge", { now }, lowWater = 2)
        assertTrue(numberer.needsBlock("OUT", "2026"))
        assertThrows(EagleError::class.java) { numberer.next(series) }
        numberer.addBlock(issuer.issue("OUT", "2026", "bridge", size = 3))
        numberer.addBlock(issuer.issue("OUT", "2026", "bridge", size = 2))
        assertThrows(IllegalArgumentException::class.java) { numberer.addBlock(issuer.issue("OUT", "2026", "office")) }
        assertEquals("HSM/OPS/2026/0001", numberer.next(series, "ops"))
        assertEquals(listOf(2L, 3L, 4L), List(3) { numberer.take(series) })
        assertTrue(numberer.needsBlock("OUT", "2026"))
        assertEquals(1, numberer.remaining("OUT", "2026"))

        now = Instant.parse("2027-01-02T10:00:00Z").toEpochMilli()
        numberer.closePastPeriods(series)
        assertEquals(listOf(5L), numberer.state.voided.map { it.number })
        assertEquals(0, numberer.remaining("OUT", "2026"))
        val e = assertThrows(EagleError::class.java) { numberer.take(series) }
        assertEquals("REF-001", e.code.code)
    }

    @Test
    fun `a reference taken as the year turns carries the year of its block`() {
        var now = Instant.parse("2026-12-31T23:59:59Z").toEpochMilli()
        val numberer = RefNumberer("bridge", { now.also { now = Instant.parse("2027-01-01T00:00:01Z").toEpochMilli() } })
        numberer.addBlock(BlockIssuer().issue("OUT", "2026", "bridge", size = 3))
        val series = RefSeries("OUT", "Outgoing", RefFormat(listOf(RefPart.Year4, RefPart.Number(4)), separator = '/'))
        assertEquals("2026/0001", numberer.next(series))
    }

    @Test
    fun `the correspondence register logs, threads, closes, searches and exports`() {
        val reg = CorrespondenceRegister(chain)
        val out = reg.logOut("hsm/ops/2026/0001", "Office", "owners@example.com", "Laycan\r\nKurdos", "<a@hsm>", "ops")
        assertEquals("HSM/OPS/2026/0001", out.ref)
        assertEquals("Laycan Kurdos", out.subject)
        val inbound = reg.logIn("HSM/OPS/2026/0001", "Office", "=owners@example.com", "RE: Laycan", "<b@owners>", "ops")!!
        assertNull(reg.logIn("HSM/OPS/2026/0001", "Office", "=owners@example.com", "RE: Laycan", "<b@owners>", "ops"))
        reg.logOut("HSM/OPS/2026/0002", "Office", "agent@port.example", "Arrival", "<c@hsm>", "ops", parentRef = "hsm/ops/2026/0001")

        assertEquals(listOf(out.id, inbound.id), reg.thread("hsm/ops/2026/0001").map { it.id })
        assertEquals("HSM/OPS/2026/0001", reg.refOfMessageId("<b@owners>"))
        assertEquals(2, reg.references().size)

        assertThrows(IllegalArgumentException::class.java) { reg.close("HSM/OPS/2026/0001", " ", "ops") }
        reg.close("HSM/OPS/2026/0001", "Fixture done", "ops")
        assertFalse(reg.isOpen("HSM/OPS/2026/0001"))
        assertTrue(reg.isOpen("HSM/OPS/2026/0002"))
        assertEquals(3, reg.all().size)                      // the closing amends, it adds no entry
        reg.reopen("HSM/OPS/2026/0001", "Owners wrote again", "ops")
        assertTrue(reg.isOpen("HSM/OPS/2026/0001"))
        assertThrows(IllegalArgumentException::class.java) { reg.close("NONE", "x", "ops") }

        assertEquals(listOf(inbound.id), reg.search("owners wrote").map { it.id })
        assertEquals(listOf("HSM/OPS/2026/0002"), reg.search("PORT.example").map { it.ref })
        assertEquals(3, reg.search(" ").size)

        val csv = reg.csv(reg.thread("HSM/OPS/2026/0001"))
        val rows = csv.split("\r\n")
        assertEquals(4, rows.size)                            // header, two rows, and the final line end
        assertTrue(rows[0].startsWith("Entry,Date (UTC),Reference"))
        assertTrue(rows[2].contains("\"'=owners@example.com\""), rows[2])
        assertTrue(rows[2].contains("\"Owners wrote again\""), rows[2])
    }
}
