/*
 * Feeds statements of facts written as "date | event | time" rows to two readers.
 * LaytimeClocks.suggest must pick the NOR and completion times, and SofEvents.parse must drop a
 * row label before the date but keep real words.
 */
package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.organise.LaytimeClocks
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Statements of facts written in "date | event | time" rows, as a laytime clock reads them. */
class SofPipeRowsTest {
    private val today = LocalDate.of(2026, 12, 20)
    /**
     * Reads a local date-time as UTC epoch milliseconds.
     */
    private fun at(s: String) = LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli()

    @Test
    fun `a clock from a date-event-time statement takes its NOR and completion`() {
        val text = "Statement of facts MV Nordic Star\n15.12.2026 | NOR tendered | 18:30\n" +
            "16.12.2026 | Loading commenced | 06:00\n17.12.2026 | Loading completed | 14:15"
        val s = LaytimeClocks.suggest(text, ZoneOffset.UTC, today)
        assertEquals(at("2026-12-15T18:30"), s.nor)
        assertEquals(at("2026-12-17T14:15"), s.completed)
    }

    @Test
    fun `a row label before the date is not the event, real words before it are`() {
        val text = "1. Date 12.03.2026 | Alongside berth | 20:30\nNOR accepted 13.03.2026 07:00\n" +
            "2) 13.03.2026 08:00 Hoses connected"
        val events = SofEvents.parse(text, ZoneOffset.UTC, today)
        // "1. Date" and "2)" are dropped as labels, while "NOR accepted" before its date stays the
        // event.
        assertEquals(listOf("Alongside berth", "NOR accepted", "Hoses connected"), events.map { it.event })
    }
}
