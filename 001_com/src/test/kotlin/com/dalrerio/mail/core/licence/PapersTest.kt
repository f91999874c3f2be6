package com.dalrerio.mail.core.licence

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PapersTest {
    private fun read(pdf: ByteArray) = Loader.loadPDF(pdf).use { it.numberOfPages to PDFTextStripper().getText(it) }

    @Test
    fun `a pro forma for an application is drawn as a PDF`() {
        val a = LicenceApplication(
            legalName = "Meridian Shipping → Pvt Ltd", country = "India", state = "Kerala",
            billingAddress = "1 Quay Road\nKochi", contactEmail = "ops@meridian.example",
            plan = AppPlan.BUSINESS, mailboxes = 3, devices = 3, domains = listOf("meridian.example"),
        )
        val pf = Quote.proForma(a, SellerProfile(), "PF-0007", 1, 1_800_000_000_000L)
        assertEquals("ops@meridian.example", pf.buyerEmail)
        val (pages, text) = read(LicencePapers.proFormaPdf(pf))
        assertEquals(1, pages)
        assertTrue("PF-0007-R1" in text && "ops@meridian.example" in text && pf.totalText in text, text)
        // A character outside the PDF font's set is replaced, not fatal.
        assertTrue("Meridian Shipping ? Pvt Ltd" in text, text)
    }

    @Test
    fun `the printable application form has two pages`() {
        val (pages, text) = read(LicencePapers.applicationFormPdf())
        assertEquals(2, pages)
        assertTrue("J. Declarations (tick each) *" in text, text)
    }

    @Test
    fun `the licence that fits a profile comes first and switching type keeps what was entered`() {
        assertEquals(ClientType.FLEET, LicenceFits.forProfile(com.dalrerio.mail.core.plan.Profile.SHIP_MANAGEMENT).first().type)
        assertEquals(ClientType.entries.size, LicenceFits.forProfile(com.dalrerio.mail.core.plan.Profile.PERSONAL).map { it.type }.toSet().size)
        val vessel = LicenceApplication(legalName = "Meridian").withFit(LicenceFits.of(ClientType.VESSEL))
        assertEquals(AppPlan.VESSEL to 1, vessel.plan to vessel.vessels.size)
        val office = vessel.withClientType(ClientType.OFFICE)
        assertEquals(AppPlan.BUSINESS to "Meridian", office.plan to office.legalName)
        assertEquals(listOf(true, false), office.withClientType(ClientType.DIRECTOR).offices.map { it.director })
    }
}
