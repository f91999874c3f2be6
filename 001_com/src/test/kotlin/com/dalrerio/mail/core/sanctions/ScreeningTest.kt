/*
 * Screens mail and parties against sanctions lists end to end. PartyFinder pulls parties out of
 * mail text, and Matcher screens each one against a ListStore or a MemoryIndex. mergeByImo then
 * folds the findings that share an IMO, and ArrivalScreening words the result. The store is filled
 * per test instance from the stub OFAC and UK files, each through a replace callback that feeds
 * parsed rows to put. VesselTrail and ArrivalSeen take a loader and a saver over a local variable,
 * so a second instance over the same value stands for a reload.
 */
package com.dalrerio.mail.core.sanctions

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Screening mail and parties against a store filled from the small OFAC and UK files. */
class ScreeningTest {
    private val tmp: File = Files.createTempDirectory("screen").toFile()
    private val lists = File("../stubs/lists")
    private val store = ListStore(File(tmp, "lists.db")).apply {
        val aliases = File(lists, "ofac/ALT.CSV").reader().use { ListParsers.ofacAliases(it) }
        // The aliases are parsed first because ofac takes them as an argument; the parse runs
        // inside the callback so each row goes straight to put.
        replace(ListSource.OFAC, "", "") { put -> File(lists, "ofac/SDN.CSV").reader().use { ListParsers.ofac(it, ListSource.OFAC, aliases, put) } }
        replace(ListSource.UK, "", "") { put -> File(lists, "uk.csv").reader().use { ListParsers.uk(it, put) } }
    }

    @AfterEach
    fun done() { store.close(); tmp.deleteRecursively() }

    /**
     * Screens every party, flattens all findings into one list, and folds together those that
     * share an IMO.
     */
    private fun screen(parties: List<Party>) = Matcher.mergeByImo(parties.flatMap { Matcher.screen(it, store) })

    @Test
    fun `a mail naming a listed tanker by IMO is a firm hit, a clean sender none`() {
        val text = "Please confirm laycan for MT KURDOS III (IMO 9312456) at Fujairah."
        val parties = PartyFinder.find("Chartering desk", "chartering@harbourline.example.com", text)
        val hits = screen(parties)
        val hit = hits.single { it.listed.key == "OFAC:9001" }
        assertEquals(Strength.EXACT, hit.strength)
        assertEquals("IMO 9312456", hit.party.found)
        assertTrue(ArrivalScreening.explain(hit, text).startsWith("Matched on IMO number 9312456: an exact match for KURDOS III on OFAC SDN"))
        // A party that carries only the sender's domain must give no finding when no list holds
        // that domain.
        assertTrue(screen(listOf(Party("Harbourline Chartering", PartyType.ENTITY, domain = "harbourline.example.com"))).isEmpty())
    }

    @Test
    fun `a lower-case word before an IMO is no vessel name, a capitalised one after M-T is`() {
        // Before IMO 9200043 the word is lower-case, so the party keeps its IMO with an empty
        // name. In the second line m/t and imo are written in lower case, yet the capitalised name
        // after them is taken.
        assertEquals("", PartyFinder.find("", "ops@brokerline.example.com", "Please confirm the vessel with IMO 9200043.").single { it.imo == "9200043" }.name)
        assertEquals("KURDOS III", PartyFinder.find("", "ops@brokerline.example.com", "m/t KURDOS III (imo 9312456)").single { it.imo == "9312456" }.name)
    }

    @Test
    fun `a vessel written M-V screens as her listed name`() {
        assertEquals(Strength.EXACT, screen(listOf(Party("M/V Kurdos III", PartyType.VESSEL))).single { it.listed.key == "OFAC:9001" }.strength)
    }

    @Test
    fun `the same IMO on two lists is one finding naming both`() {
        val ofac = Listed(ListSource.OFAC, "1", PartyType.VESSEL, "NORTH STAR", imo = "9312456")
        val uk = Listed(ListSource.UK, "2", PartyType.VESSEL, "POLAR STAR", imo = "9312456")
        val index = MemoryIndex(listOf(ofac, uk))
        // Two listed vessels with one IMO screen to two findings. mergeByImo folds them into one
        // whose keys and sources keep list order.
        val hits = Matcher.mergeByImo(Matcher.screen(Party("", PartyType.VESSEL, imo = "9312456"), index))
        val hit = hits.single()
        assertEquals(listOf("OFAC:1", "UK:2"), hit.listedKeys)
        assertEquals("OFAC SDN, UK", hit.sources)
        assertTrue(hit.why.contains("the same IMO number 9312456 is on OFAC SDN, UK"), hit.why)
    }

    @Test
    fun `a listed vessel renamed in a later mail is linked through the trail`() {
        var saved = emptyList<VesselTrail.Sighting>()
        val trail = VesselTrail({ saved }, { saved = it })
        val first = PartyFinder.find("", "ops@brokerline.example.com", "MT KURDOS III (IMO 9312456) fixed.")
        // record returns how many new sightings it stored, here one; the repeat below differs only
        // in its time and adds none.
        assertEquals(1, trail.record(screen(first), first, "ops@brokerline.example.com", 0L, "Inbox"))
        // The same sighting again adds nothing.
        assertEquals(0, trail.record(screen(first), first, "ops@brokerline.example.com", 1L, "Inbox"))

        val later = listOf(Party("Kurdos III", PartyType.VESSEL))
        // The later party has only a name and no IMO. The link therefore comes from the stored
        // sighting, as STRONG, and from the shared sender domain brokerline.example.com, as
        // POSSIBLE, but never as EXACT.
        val linked = trail.linked(later, "desk@brokerline.example.com", store)
        assertEquals(Strength.STRONG, linked.single { it.party.name == "Kurdos III" }.strength)
        val byDomain = linked.single { it.party.found == "Sender's domain" }
        assertEquals(Strength.POSSIBLE, byDomain.strength)
        assertEquals("brokerline.example.com", byDomain.party.domain)
        assertEquals(1, saved.size)
    }

    @Test
    fun `arrival depth follows the settings and the ledger skips what was seen`() {
        // The flags are passed by position. These cases fix which setting combinations give NONE,
        // HEADERS and FULL, and in the third, passing network gives FULL.
        assertEquals(ArrivalScreening.Depth.NONE, ArrivalScreening.depth(true, false, true, false, false))
        assertEquals(ArrivalScreening.Depth.HEADERS, ArrivalScreening.depth(true, true, true, true, true))
        assertEquals(ArrivalScreening.Depth.FULL, ArrivalScreening.depth(true, true, false, true, true, network = true))
        assertEquals("Subject", ArrivalScreening.text("Subject", "Body", ArrivalScreening.Depth.HEADERS))

        // The ledger keeps its state as bytes through the loader and saver, so a fresh ArrivalSeen
        // over the same variable acts as a restart.
        var bytes: ByteArray? = null
        val seen = ArrivalSeen({ bytes }, { bytes = it })
        assertTrue(seen.needs("m1", "v1", ArrivalScreening.Depth.HEADERS))
        seen.done("m1", "v1", ArrivalScreening.Depth.FULL)
        val reloaded = ArrivalSeen({ bytes }, { bytes = it })
        assertFalse(reloaded.needs("m1", "v1", ArrivalScreening.Depth.HEADERS))   // FULL covers it
        assertTrue(reloaded.needs("m1", "v2", ArrivalScreening.Depth.HEADERS))    // new lists
        // An empty message id never needs screening, whatever the depth.
        assertFalse(reloaded.needs("", "v1", ArrivalScreening.Depth.FULL))
    }

    @Test
    fun `lists shared over the network arrive whole in another store`() {
        val snapshot = File(tmp, "share.db")
        // importFrom returns the sources it took in no fixed order, so they are sorted by ordinal
        // before comparing.
        store.exportTo(snapshot)
        ListStore(File(tmp, "member.db")).use { member ->
            assertEquals(listOf(ListSource.OFAC, ListSource.UK), member.importFrom(snapshot).sortedBy { it.ordinal })
            assertEquals(store.all(ListSource.UK).toSet(), member.all(ListSource.UK).toSet())
            assertEquals(listOf("OFAC:9002"), member.byDomain("zarvandi-petro.example.net").map { it.key })
            // The imported copy also answers a prefix search, so kurdos* still finds the listed
            // KURDOS entry.
            assertEquals(listOf("OFAC:9001"), member.byTokens(listOf("kurdos*"), 10).map { it.key })
        }
    }
}
