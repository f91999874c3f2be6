package com.dalrerio.mail.core.ref

import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RefTest {
    private val at = Instant.parse("2026-12-16T10:00:00Z").toEpochMilli()
    private val format = RefFormat(listOf(RefPart.Fixed("ABC"), RefPart.Department, RefPart.Year4, RefPart.Month, RefPart.Number(4)),
        separator = '-', checkChar = true)

    @Test
    fun `a format renders ids that it recognises, with a check character`() {
        assertTrue(format.isValid)
        val id = format.render(42, at, department = " ops ")
        assertEquals("ABC-OPS-2026-12-0042", id.dropLast(1))
        assertEquals("202612", format.period(at))
        assertTrue(format.matches(id))
        assertFalse(format.matches(id.replace("0042", "0043")))      // the check character catches a slip
        assertThrows(IllegalArgumentException::class.java) { format.render(10_000, at, "OPS") }
        assertThrows(IllegalArgumentException::class.java) { format.render(1, at, "ops/x") }
    }

    @Test
    fun `a broken format lists every problem and renders nothing`() {
        val bad = RefFormat(listOf(RefPart.Fixed("abc"), RefPart.Year2, RefPart.Year4, RefPart.Number(3), RefPart.Number(5)), separator = '_')
        assertEquals(listOf("The separator must be one of / - .", "The format needs exactly one running number",
            "The running number must have 4 to 8 digits", "Each part can be used only once", "Use one year part, not both",
            "Fixed text \"abc\" must be 1 to 12 capital letters or digits"), bad.problems())
        assertThrows(IllegalArgumentException::class.java) { bad.render(1, at) }
        assertEquals("ALL", RefFormat(listOf(RefPart.Number(4))).period(at))
    }

    @Test
    fun `blocks of one series and period never overlap`() {
        val issuer = BlockIssuer()
        val a = issuer.issue("OUT", "202612", "bridge")
        val b = issuer.issue("OUT", "202612", "office", size = 10)
        val c = issuer.issue("OUT", "202701", "bridge")
        assertEquals(listOf(1L..50L, 51L..60L, 1L..50L), listOf(a, b, c).map { it.first..it.last })
        assertEquals(3, BlockIssuer(issuer.state).state.issued.size)
        assertThrows(IllegalArgumentException::class.java) { issuer.issue("OUT", "202612", "x", size = 0) }
    }

    @Test
    fun `a reply finds its reference by header, subject tag or reply chain`() {
        val series = listOf(RefSeries("OUT", "Outgoing", format))
        val id = format.render(7, at, "OPS")
        val other = RefFormat(listOf(RefPart.Fixed("ZZ"), RefPart.Number(4))).render(1, at)
        assertEquals(RefTracking.Found(id, RefTracking.Via.HEADER),
            RefTracking.find(mapOf("x-eagle-ref" to id.lowercase()), "", series) { null })
        assertEquals(RefTracking.Found(id, RefTracking.Via.SUBJECT),
            RefTracking.find(mapOf(RefTracking.HEADER to other), RefTracking.tagSubject("Re: Stores [$other]", id), series) { null })
        val chain = mapOf("In-Reply-To" to "<c@x>", "References" to "<a@x> <b@x> <c@x>")
        val asked = mutableListOf<String>()
        assertEquals(RefTracking.Found(id, RefTracking.Via.REPLY_CHAIN),
            RefTracking.find(chain, "Re: stores", series) { asked += it; if (it == "<a@x>") id else null })
        assertEquals(listOf("<c@x>", "<c@x>", "<b@x>", "<a@x>"), asked)
        assertNull(RefTracking.find(emptyMap(), "Re: [$other]", series) { null })
        assertEquals("Re: x [${id.lowercase()}]", RefTracking.tagSubject("Re: x [${id.lowercase()}]", id))   // already tagged
        assertEquals(mapOf(RefTracking.HEADER to id), RefTracking.headersFor(id, id))
    }
}
