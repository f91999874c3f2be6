package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.sanctions.ListParsers
import com.dalrerio.mail.core.sanctions.ListSource
import com.dalrerio.mail.core.sanctions.Listed
import com.dalrerio.mail.core.sanctions.Matcher
import com.dalrerio.mail.core.sanctions.Party
import com.dalrerio.mail.core.sanctions.PartyType
import com.dalrerio.mail.core.sanctions.Strength
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SanctionsLabTest {
    @Test
    fun `the lab listings screen by IMO and name, and read back from their simple CSV`() {
        val index = SanctionsLab.index()
        val ship = Matcher.screen(Party("", PartyType.VESSEL, imo = SanctionsLab.KURDOS_IMO), index).single()
        assertEquals(Strength.EXACT, ship.strength)
        assertEquals("LAB-1", ship.listed.id)
        assertEquals(listOf("LAB-3"), Matcher.screen(Party("", domain = "zarvandi-petro.example.net"), index).map { it.listed.id })
        assertTrue(Matcher.screen(Party("Harbour Pilots Association", PartyType.ENTITY), index).isEmpty())

        val read = mutableListOf<Listed>()
        ListParsers.openSanctionsSimple(SanctionsLab.simpleCsv().reader(), ListSource.UAE_LOCAL) { read += it }
        assertEquals(SanctionsLab.listings.map { Triple(it.id, it.type, it.imo) }, read.map { Triple(it.id, it.type, it.imo) })
        assertEquals(SanctionsLab.listings.map { it.aliases }, read.map { it.aliases })
    }
}
