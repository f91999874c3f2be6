/*
 * Checks the jobs done on the device with no model call: mail reports detected and parsed into
 * rows and CSV, laytime sums, outgoing-mail checks, AiGuard masking and pricing, and the offline
 * engine's PC check and launch line. Parsers that need a year or a zone take them as arguments, so
 * results do not depend on the clock.
 */
package com.dalrerio.mail.core.ai

import java.time.Instant
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs the device does on its own, with no AI call. */
class LocalRulesTest {
    private fun at(s: String) = Instant.parse(s).toEpochMilli()

    @Test fun `noon report detected, parsed on the device and written as CSV`() {
        val body = "Vessel: MV Nordic Star\nDate: 15/12/2026\nPosition: 51N 003E\nSpeed: 12.5 kn\nDistance: 290\nETA: 18/12 0600"
        assertTrue(NoonReports.looksLikeNoon("Noon report", body))
        val row = NoonReports.parse("Noon report", body)
        assertTrue(row.isUsable, row.toString())
        assertEquals("12.5", row.speed)
        // csvLine quotes every field, so splitting on quote-comma-quote gives one piece per header
        // column.
        assertEquals(NoonRow.CSV_HEADER.split(",").size, row.csvLine().split("\",\"").size)
    }

    @Test fun `statement of facts detected and parsed into events, stoppages marked`() {
        val text = "Statement of facts MV Nordic Star at Rotterdam\n12/12/2026 08:00 NOR tendered\n" +
            "12/12/2026 10:00 - 12:30 Rain stopped loading\n12/12/2026 12:30 Loading commenced"
        assertTrue(SofEvents.looksLikeSof("SOF", text))
        // today supplies the year for dates written without one.
        val events = SofEvents.parse(text, ZoneOffset.UTC, java.time.LocalDate.of(2026, 12, 16))
        assertTrue(events.any { it.isStoppage && it.end != null }, events.toString())
        assertTrue(events.first().csvLine(ZoneOffset.UTC).contains("2026"))
        // The four digits after the month are read as the time 19:30, not as a year, so the year
        // comes from today.
        val yearless = SofEvents.parse("13 December 1930 Pilot on board", ZoneOffset.UTC, java.time.LocalDate.of(2026, 12, 16)).single()
        assertEquals("Pilot on board" to at("2026-12-13T19:30:00Z"), yearless.event to yearless.start)
    }

    @Test fun `laytime goes on demurrage after turn time and allowed hours`() {
        // The time from start to end is 60 hours. Demurrage starts 54 hours in (6 hours of turn
        // time plus 48 allowed), so 6 hours at 20,000 a day cost 20,000 × 6 / 24 = 5,000.
        val terms = Laytime.Terms(allowedHours = 48.0, demurragePerDay = 20_000.0)
        val s = Laytime.calculate(terms, at("2026-12-10T00:00:00Z"), at("2026-12-12T12:00:00Z"))
        assertEquals(at("2026-12-12T06:00:00Z"), s.demurrageFrom)
        assertEquals(5_000.0, s.demurrage, 0.01)
        assertTrue(Laytime.text(s, "MV Nordic Star", "Rotterdam", ZoneOffset.UTC).startsWith("LAYTIME STATEMENT: MV Nordic Star at Rotterdam"))
    }

    @Test fun `daily KPI reports to CSV, time logs recognised`() {
        assertTrue(DailyReports.looksLikeDaily("North Yard: daily report", "Tonnes: 1200"))
        // A noon report subject rules out a daily report even when the body says "daily report".
        assertFalse(DailyReports.looksLikeDaily("Noon report", "daily report"))
        val row = DailyReports.parse("North Yard: daily report", "Date: 15/12/2026\nTonnes: 1200\nTrucks: 14")
        val csv = DailyReports.csv(listOf(row))
        assertTrue(csv.lines().first().contains("Tonnes") && csv.contains("North Yard"), csv)
        assertTrue(TimeLogs.looksLikeTimeLog("Site diary 15 Dec", ""))
    }

    @Test fun `daily reports - a Re prefix is not the site, labels differing in case share one column`() {
        val rows = listOf(DailyReports.parse("Re: North Yard: daily report", "Tonnes: 1200"), DailyReports.parse("South Yard: daily report", "tonnes: 900"))
        // The site is the subject before ": daily report", with "Re: " dropped. The first spelling
        // of a label names its column, and a missing Date stays an empty quoted field.
        assertEquals("\"Date\",\"Site\",\"Tonnes\"\n\"\",\"North Yard\",\"1200\"\n\"\",\"South Yard\",\"900\"\n", DailyReports.csv(rows))
    }

    @Test fun `outgoing rules catch a placeholder and a missing file`() {
        val c = OutgoingCheck.rules(listOf("ops@harbour.example"), emptyList(), "ETA", "Please find attached the plan for [date].",
            emptyList(), setOf("harbour.example"))
        // The "[date]" placeholder and the promised attachment with no file each raise a concern.
        assertTrue(c.size >= 2, c.toString())
    }

    @Test fun `guard masks bank details, previews and prices a call`() {
        val m = AiGuard.mask("Pay to IBAN DE89370400440532013000 today")
        assertFalse(m.text.contains("DE89370400440532013000"))
        assertEquals(1, m.count)
        assertEquals(1.28, AiGuard.cost(AiModel.BETTER, 1_000_000, 0, 400_000), 1e-9)
        assertEquals("$0.001", AiGuard.usd(AiGuard.preview(AiModel.FAST, 3_500, 1_000).worstCostUsd))
    }

    @Test fun `offline AI - the PC check wants 64-bit Windows, the engine list must be complete`() {
        val pc = OfflineAi.check(16L shl 30, 50L shl 30, 8, true, windows64 = false)
        // Only the Windows problem is listed, so the other figures given, such as 16 GiB and 50
        // GiB, pass.
        assertEquals(listOf("Offline AI needs 64-bit Windows 10 or 11."), pc.problems)
        // A manifest that lists no files is refused.
        assertThrows(IllegalArgumentException::class.java) { OfflineAi.manifest("""{"files":[]}""") }
        // The expected command has a fixed host, port and context size, and the 64 passed in comes
        // out as -t 16.
        assertEquals(listOf("engine.exe", "-m", "m.gguf", "--host", "127.0.0.1", "--port", "7431", "-c", "8192", "-t", "16"),
            OfflineAi.command("engine.exe", "m.gguf", 64))
    }
}
