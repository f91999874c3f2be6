/*
 * Checks each list parser against the small sample files in ../stubs/lists. Every test reads a
 * file as UTF-8 and passes the parser a sink through collect. It then asserts on the parties in
 * the order the parser emitted them. The OFAC parser needs the alias result from ALT.CSV before
 * SDN.CSV is read. The UN parser needs a pull parser with namespace processing turned off before
 * setInput.
 */
package com.dalrerio.mail.core.sanctions

import com.dalrerio.mail.core.mail.XmlParsers
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.xmlpull.v1.XmlPullParser

/** Each issuer's format, read from the small list files in stubs/lists. */
class ListFilesTest {
    /**
     * This relative path resolves against the working directory of the test run, so the files are
     * found only when stubs sits one level above it.
     */
    private val dir = File("../stubs/lists")

    private fun read(name: String) = File(dir, name).reader(Charsets.UTF_8)
    /**
     * Turns a push-style parser into a list: block gets a sink that appends each emitted Listed to
     * out, and the filled list comes back once block returns, so list order is emission order.
     */
    private fun collect(block: ((Listed) -> Unit) -> Unit) = mutableListOf<Listed>().also { out -> block { out += it } }

    @Test
    fun `OFAC base file takes aliases, programs, IMO and website from its columns`() {
        // The aliases are read in full first, because ofac takes the finished alias result as an
        // argument.
        val aliases = read("ofac/ALT.CSV").use { ListParsers.ofacAliases(it) }
        val got = collect { e -> read("ofac/SDN.CSV").use { ListParsers.ofac(it, ListSource.OFAC, aliases, e) } }
        assertEquals(listOf("9001", "9002", "9003"), got.map { it.id })
        val ship = got[0]
        assertEquals(PartyType.VESSEL, ship.type)
        assertEquals("9312456", ship.imo)
        assertEquals("SDGT, IRAN", ship.programs)
        assertEquals(listOf("SEA PEARL STAR", "KURDOS 3"), ship.aliases)
        assertTrue(ship.remarks.contains("Owner: ZARVANDI PETROLEUM TRADING FZE"), ship.remarks)
        val firm = got[1]
        assertEquals(PartyType.ENTITY, firm.type)
        assertEquals(listOf("ZARVANDI PETROLEUM"), firm.aliases)       // from a.k.a. in the remarks
        assertEquals(listOf("zarvandi-petro.example.net"), firm.domains)
        assertEquals(PartyType.PERSON, got[2].type)
    }

    @Test
    fun `UK rows of one ID fold into one party after the preamble`() {
        val got = collect { e -> read("uk.csv").use { ListParsers.uk(it, e) } }
        assertEquals(listOf("RUS9001", "RUS9002"), got.map { it.id })
        val ship = got[0]
        assertEquals(PartyType.VESSEL, ship.type)
        assertEquals("KAPITAN ORLOV", ship.name)
        assertEquals(listOf("CAPTAIN ORLOV"), ship.aliases)
        assertEquals("9477309", ship.imo)
        assertEquals("Russia", ship.programs)
        assertEquals("Cameroon", ship.country)
        assertEquals(listOf("severny-bunker.example.com"), got[1].domains)
    }

    @Test
    fun `EU rows group by entity, a valid IMO makes a vessel and contact mail gives a domain`() {
        val got = collect { e -> read("eu.csv").use { ListParsers.eu(it, e) } }
        assertEquals(3, got.size)
        assertEquals(PartyType.VESSEL, got[0].type)
        assertEquals("9200043", got[0].imo)
        assertEquals(listOf("MARLIN"), got[0].aliases)
        assertEquals(PartyType.PERSON, got[1].type)
        assertEquals(PartyType.ENTITY, got[2].type)
        assertEquals(listOf("parsa-fuel.example.org"), got[2].domains)
    }

    @Test
    fun `UN XML gives individuals and entities with aliases, countries and an IMO from the comments`() {
        val parser = XmlParsers.newParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // setInput and the parse both run inside use, so the reader stays open for the whole walk
        // and is closed only after un returns.
        val got = collect { e -> read("consolidated.xml").use { parser.setInput(it); ListParsers.un(parser, e) } }
        assertEquals(listOf("KPi.901", "KPe.902"), got.map { it.id })
        assertEquals("RASHID AL TESTI", got[0].name)
        assertEquals(PartyType.PERSON, got[0].type)
        assertEquals(PartyType.VESSEL, got[1].type)
        assertEquals("9511662", got[1].imo)
        assertEquals(listOf("OCEAN GLORY"), got[1].aliases)
        assertEquals("Sierra Leone", got[1].country)
        assertEquals(listOf("oceanglory.example.com"), got[1].domains)
    }

    @Test
    fun `OpenSanctions simple CSV splits its multi-values`() {
        val got = collect { e -> read("targets.simple.csv").use { ListParsers.openSanctionsSimple(it, ListSource.UAE_LOCAL, e) } }
        assertEquals(2, got.size)
        assertEquals(listOf("Noor Relief", "Al-Noor Foundation"), got[0].aliases)
        assertEquals(listOf("alnoor-relief.example.org"), got[0].domains)
        assertEquals(PartyType.PERSON, got[1].type)
        // Several countries come back as one joined string, so this compares both their order and
        // the separator.
        assertEquals("ae, ye", got[1].country)
    }
}
