package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.licence.CompanyLicence.DAY
import com.dalrerio.mail.core.licence.SeatBook
import com.dalrerio.mail.core.licence.SeatDesk
import com.dalrerio.mail.core.licence.SeatLease
import com.dalrerio.mail.core.licence.SeatReply
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.KeyPairGenerator

class SeatTest {
    @TempDir lateinit var dir: File
    private val clock = FakeClock()
    private val lab = LicenceLab(clock)
    private val master = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    private fun ask(book: SeatBook, text: String, device: String) =
        SeatDesk.reply(book, lab.check(text), emptySet(), device, "PC $device", "ann", "", clock.now())

    @Test
    fun `the Master leases a signed seat and the member opens it`() {
        val text = lab.issue("BUSINESS", seats = 4, days = 365)
        val book = SeatBook(File(dir, "seats.json"), clock).apply { licenceLoaded(lab.check(text).body) }
        val reply = ask(book, text, "DEV-1") as SeatReply.Lease
        assertEquals(clock.now() + 30 * DAY, reply.lease.leaseUntil)
        val (json, sig) = SeatLease.sign(reply.lease, master.private)
        val (lease, body) = SeatDesk.open(json, sig, master.public, lab.trusted, clock.now())!!
        assertEquals("DEV-1" to "EM-000001", lease.device to body.licence)
        // Another key, a revoked licence or a lease for another licence file is not taken.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        assertNull(SeatDesk.open(json, sig, other.public, lab.trusted, clock.now()))
        assertNull(SeatDesk.open(json, sig, master.public, lab.trusted, clock.now(), revoked = setOf("EM-000001")))
        val (json2, sig2) = SeatLease.sign(reply.lease.copy(seq = 2), master.private)
        assertNull(SeatDesk.open(json2, sig2, master.public, lab.trusted, clock.now()))
    }

    @Test
    fun `seats run out after the allowance, are released and freed when unseen`() {
        val text = lab.issue("BUSINESS", seats = 4, days = 365)
        val b = lab.check(text).body
        val book = SeatBook(File(dir, "seats.json"), clock).apply { licenceLoaded(b) }
        // Pool 3 (4 less the Master), allowance 2.
        val over = (1..5).map { (ask(book, text, "DEV-$it") as SeatReply.Lease).lease.over }
        assertEquals(listOf(false, false, false, true, true), over)
        assertTrue(ask(book, text, "DEV-6") is SeatReply.Refused)
        // Asking again keeps the seat.
        assertTrue(ask(book, text, "DEV-2") is SeatReply.Lease)
        assertFalse(book.release(b, "DEV-1", "PC sold", "ann"))
        assertTrue(ask(book, text, "DEV-6") is SeatReply.Lease)
        clock.advanceDays(61)
        book.reclaim(b)
        assertEquals(0, book.inUse().size)
        val usage = book.usage(b)
        assertTrue("Seats given over the paid count this year: 3" in usage, usage)
        assertTrue("Devices refused a seat: 1" in usage, usage)
        // Past the licence's grace end (365 + 30 days from issue) no seat is rented.
        val pastGrace = lab.check(text).body.graceEnd + 1
        assertTrue(SeatDesk.reply(book, lab.check(text), emptySet(), "DEV-7", "PC 7", "ann", "", pastGrace)
            is SeatReply.Refused)
    }
}
