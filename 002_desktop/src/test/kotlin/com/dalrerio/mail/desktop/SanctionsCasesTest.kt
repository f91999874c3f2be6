/*
 * Loads the sanctions lists once from a loopback list server into the program's shared store.
 * Screening is then switched on before each test and off after it, so both cases see a filled
 * store with screening enabled. One case runs the reader's hit check on an opened mail and records
 * a decision against the screening found under its account|folder|uid key. The other screens a
 * mail on arrival and follows it into the record and the alert list until the alerts are cleared.
 * All of this state lives in the Sanctions object, so the tests share it.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.sanctions.ArrivalScreening
import com.dalrerio.mail.core.sanctions.ListUpdater
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.nio.file.Files

/** The sanctions jobs the reader and the Cases / Screening record tabs join, against stubs/lists on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SanctionsCasesTest {
    /** The lists go into the program's store through an updater of this test's own, so the
     *  program's updater (which keeps the first address it is given) is left to the other tests. */
    @BeforeAll
    fun lists() {
        // The test home is readied first, so the program's data folder exists before the store is
        // touched.
        TestHome.ready()
        val server = TestHome.serveLists()
        // The property points list downloads at the local server for this one update; the finally
        // clears it and stops the server even if the update throws.
        System.setProperty("eaglemail.sanctions.lists", "http://127.0.0.1:${server.address.port}/")
        // runBlocking holds setup until the update has finished, so every test starts with the
        // lists already in the store.
        try { runBlocking { ListUpdater(Sanctions.store, Files.createTempDirectory("lists").toFile()).update(Sanctions.prefs.sources, force = true) } }
        finally { System.clearProperty("eaglemail.sanctions.lists"); server.stop(0) }
    }

    /**
     * Prefs is replaced with a copy in which only enabled differs, and it is switched back the
     * same way after each test.
     */
    @BeforeEach
    fun on() { Sanctions.prefs = Sanctions.prefs.copy(enabled = true) }

    @AfterEach
    fun off() { Sanctions.prefs = Sanctions.prefs.copy(enabled = false) }

    @Test
    fun `a mail opened with a hit is decided on the screening the reader recorded under its key`() {
        // System.nanoTime as the uid gives each run a fresh key, so no screening left by an
        // earlier run is found under it.
        val m = MessageSummary("acc-r", "Ops", System.nanoTime(), "Zarvandi Ops <ops@zarvandi-petro.example.net>", "Nomination", 0L, false)
        val d = MessageDetail("Nomination", m.from, "captain@ship.example", 0L, "MT KURDOS III, IMO 9312456", null, emptyList())
        assertTrue(readerHits(m, d).any { it.listed.name.contains("KURDOS") })
        // The reader's card hands HitActions the same account|folder|uid key.
        val rec = Sanctions.screeningIdOf("${m.accountId}|${m.folder}|${m.uid}")!!
        Sanctions.record.decide(rec, "Hold: ask for their details", AppData.user)
        assertEquals("Hold: ask for their details", Sanctions.record.screenings().single { it.id == rec }.data["decision"])
    }

    @Test
    fun `a listed mail arriving is recorded with its sender, subject and reason, and alerts until cleared`() {
        val m = MessageSummary("acc-a", "Ops", System.nanoTime(), "Trade Desk <trade@zarvandi-petro.example.net>", "Offer for bunkers", 0L, false)
        Sanctions.screenOnArrival(m, "acc-a|INBOX|${m.uid}", Sanctions.listVersion(), "Zarvandi Petroleum Trading FZE offers VLSFO.",
            ArrivalScreening.Depth.FULL)
        // first rather than single, since the shared record can hold other arrival events; the
        // subject picks out this test's one.
        val e = Sanctions.record.screenings().first { it.data["event"] == "Sanctions match on arrival" && it.data["subject"] == m.subject }
        assertEquals(m.from, e.data["from"])
        assertTrue(e.data["why"].orEmpty().contains("ZARVANDI PETROLEUM TRADING FZE"), e.data.toString())
        // Alerts are plain strings that begin with the mail's subject and a colon.
        assertTrue(Sanctions.alerts.value.any { it.startsWith("Offer for bunkers: ") }, Sanctions.alerts.value.toString())
        Sanctions.clearAlerts()
        assertTrue(Sanctions.alerts.value.isEmpty())
    }
}
