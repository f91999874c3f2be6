/*
 * Tests for the vessel report helpers, all pinned to one fixed instant `now`. A noon report is
 * built from a vessel profile's last values, its missing fields are named, and its subject and
 * body are written in ship's time. Typed times and positions are either read or left as typed.
 * Fleet checks flag noon reports and certificate dates, the AI's flags are merged with the fleet
 * checks' flags, and certificate dates are turned into calendar events.
 */
package com.dalrerio.mail.vessel

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShipReportsTest {
    /**
     * The subject is stamped from this clock, not from the typed report time, so it shows 1230
     * while the body's report time shows the typed 1200.
     */
    private val now = Instant.parse("2026-12-16T08:30:00Z").toEpochMilli()   // 1230 at UTC+4

    @Test
    fun `a noon report carries its last values and is written in ship's time`() {
        // zoneMinutes 240 puts the ship four hours ahead of UTC. lastValues is keyed by report id,
        // so only the "noon" map can feed this report.
        val ship = VesselProfile(name = "Aurora", prefix = "MT", imo = "9312456", master = "J. Berg", zoneMinutes = 240,
            lastValues = mapOf("noon" to mapOf("next" to "Fujairah", "rob_vlsfo" to "812", "course" to "090")))
        val noon = ShipReports.byId("noon")!!
        val start = ShipReports.startValues(noon, ship)
        // The expected map shows that only the next port and ROB VLSFO are taken over from the
        // last noon report.
        assertEquals(mapOf("next" to "Fujairah", "rob_vlsfo" to "812"), start)   // course does not carry
        // missing returns the labels of the required fields that have no value. Here those are the
        // report time and the position.
        assertEquals(listOf("Report time", "Position"), ShipReports.missing(noon, start))

        // The remarks have edge spaces and a blank line. The body is expected to trim each line,
        // drop the empty one and indent the rest by two spaces.
        val values = start + mapOf("time" to "1200", "pos" to "25.1234, 56.3333", "remarks" to " Swell from NW \n\n Slow steaming ")
        assertTrue(ShipReports.missing(noon, values).isEmpty())
        assertEquals("MT AURORA / NOON REPORT / 2026-12-16 1230 LT (UTC+4)", ShipReports.subject(noon, ship, now))
        val body = ShipReports.body(noon, ship, values, now)
        // Worked numbers: 0.1234° × 60 = 7.404′, shown as 07.4′N, and 0.3333° × 60 = 19.998′,
        // shown as 20.0′. The longitude degrees are padded to three digits (056). 1200 at UTC+4 is
        // 0800 UTC.
        for (line in listOf("NOON REPORT\n\nVessel: MT Aurora\nIMO: 9312456\n", "Report time: 2026-12-16 1200 LT (UTC+4) = 0800 UTC\n",
                "Position: 25°07.4'N 056°20.0'E\n", "Next port: Fujairah\n", "ROB VLSFO (mt): 812\n",
                "Remarks:\n  Swell from NW\n  Slow steaming\n", "\nJ. Berg\nMaster\nMT Aurora\n"))
            assertTrue(body.contains(line), "$line in\n$body")
    }

    @Test
    fun `times and positions the officer types are read or kept as typed`() {
        // At −330 minutes (UTC−5:30), 2300 local plus 5 h 30 m rolls over to 0430 the next day.
        // The UTC side therefore carries its own date.
        assertEquals("2026-12-15 2300 LT (UTC-5:30) = 2026-12-16 0430 UTC", ShipReports.timeText("2026-12-15 2300", -330, now))
        assertEquals("about noon", ShipReports.timeText("about noon", 240, now))
        // Month 13 does not parse, so the text comes back unchanged, without any zone or UTC part.
        assertEquals("2026-13-01 1200", ShipReports.timeText("2026-13-01 1200", 0, now))
        // A southern latitude reads negative, and 29′ / 60 gives the .48333 fraction.
        assertEquals(Pair(-7.5, 79.48333333333333), Position.parse("07°30.0'S 079°29.0'E"))
        // Longitude written first is not accepted, so the order latitude then longitude is
        // required.
        assertEquals(null, Position.parse("079°29.0'E 07°30.0'S"))
        // 345 minutes is 5 h 45 m.
        assertEquals("UTC+5:45", ShipTime.zone(345))
    }

    private fun entry(v: String, vararg rows: Pair<String, String>, date: String = "") =
        ScreenEntry(v, date = date, rows = rows.map { ScreenRow(it.first, it.second) })

    @Test
    fun `fleet noon checks tally the run, find empty tanks and the heavy burner`() {
        // A claims 13.1 kn, but 300 nm / 24 h is 12.5 kn. B has zero VLSFO remaining. C raises no
        // flag. D's "1,060" is read with its thousands comma as 1060.
        val flags = FleetChecks.check(ReportKind.NOON, listOf(
            entry("A", "Distance (nm)" to "300", "Steaming hours" to "24", "Average speed (kn)" to "13.1", "Consumed VLSFO (mt)" to "24"),
            entry("B", "ROB VLSFO (mt)" to "0", "Steaming hours" to "24", "Consumed VLSFO (mt)" to "25"),
            entry("C", "Steaming hours" to "12", "Consumed VLSFO (mt)" to "13"),
            entry("D", "Steaming hours" to "24", "Consumed VLSFO (mt)" to "1,060"),
        ), now)
        assertEquals(listOf(
            "CHECK A Speed and run don't tally", "ALERT B No VLSFO on board", "INFO D Consumption above the fleet",
        ), flags.map { "${it.severity} ${it.vessel} ${it.title}" })

        val ai = listOf(ScreenFlag(ScreenSeverity.CHECK, "a", "Speed and run don't tally!", "AI"))
        val merged = FleetMerge.merge(ai, flags)
        // A's own check is dropped in favour of the AI's matching flag, even though the vessel
        // letter's case and a trailing "!" differ. The merged list comes out ALERT, CHECK, INFO.
        assertEquals(listOf("B", "a", "D"), merged.map { it.vessel })
    }

    @Test
    fun `a run written without a thousands comma reads whole`() {
        // 1200 nm / 96 h = 12.5 kn, which matches the stated speed exactly, so nothing is flagged.
        val e = entry("E", "Distance (nm)" to "1200", "Steaming hours" to "96", "Average speed (kn)" to "12.5")
        assertEquals(emptyList<ScreenFlag>(), FleetChecks.check(ReportKind.NOON, listOf(e), now))
    }

    @Test
    fun `certificate expiry falls into the 30 and 90 day bands and dates become events`() {
        // Days are counted from the local date of `now` in the system zone, so the bands do not
        // shift with the machine's time zone.
        fun inDays(d: Long) = LocalDate.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).plusDays(d).toString()
        // −5 days falls in the expired band, 10 in the 30-day band, 60 in the 90-day band and 200
        // in no band. "Panama" is not a date. The entry's own date is tomorrow.
        val entries = listOf(entry("Aurora", "Safety Equipment" to inDays(-5), "IOPP" to inDays(10),
            "Load Line" to inDays(60), "Class" to inDays(200), "Flag" to "Panama", date = inDays(1)))
        val flags = FleetChecks.check(ReportKind.CERTIFICATE, entries, now)
        assertEquals(listOf("ALERT Safety Equipment has expired", "ALERT IOPP expires soon", "CHECK Load Line due for renewal"),
            flags.map { "${it.severity} ${it.title}" })

        val events = FleetSchedule.events(FleetResult(ReportKind.CERTIFICATE, now, entries, flags, ""))
        // Events come out in date order: −5, then the entry date (+1) titled with the report kind,
        // then 10, 60 and 200. The flag state gives no event.
        assertEquals(listOf("Aurora — Safety Equipment", "Aurora — ${ReportKind.CERTIFICATE.label}", "Aurora — IOPP",
            "Aurora — Load Line", "Aurora — Class"), events.map { it.title })
    }
}
