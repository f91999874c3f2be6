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
}
