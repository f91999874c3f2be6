package com.dalrerio.mail.core.plan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ExpiryWarningsTest {
    private val day = 86_400_000L
    private val licence = ExpiryWarnings.Key("licence", "licence", 100 * day)
    private val signing = ExpiryWarnings.Key("sign", "code-signing certificate", 100 * day, ExpiryWarnings.CODE_SIGNING)

    @Test
    fun `each step warns once, code signing starts at 60 days, and an ended key warns once more`() {
        fun check(now: Long, warned: Map<String, Int>) =
            ExpiryWarnings.check(listOf(licence, signing), now, warned).map { it.key.id to it.step to it.code }
        assertEquals(listOf("sign" to 60 to "LIC-103"), check(50 * day, emptyMap()))
        assertEquals(listOf("licence" to 7 to "LIC-101", "sign" to 7 to "LIC-103"), check(95 * day, mapOf("licence" to 30, "sign" to 30)))
        assertEquals(emptyList<Any>(), check(96 * day, mapOf("licence" to 7, "sign" to 7)))
        assertEquals(listOf("licence" to 0 to "LIC-102"), check(101 * day, mapOf("licence" to 1, "sign" to 0)))
        assertEquals("Your licence ends in 5 days, on 11 Apr 1970.", ExpiryWarnings.text("licence", 100 * day, 95 * day))
        assertEquals(listOf(14, 7), ExpiryWarnings.parseSchedule("7, 14; 7"))
        assertEquals(null, ExpiryWarnings.parseSchedule("14, x"))
    }
}
