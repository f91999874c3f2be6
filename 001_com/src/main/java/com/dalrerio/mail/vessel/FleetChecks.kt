/*
 * Runs local sanity checks on a report's structured rows and returns them as ScreenFlag lists.
 * check picks the checks by report kind: noon arithmetic, or certificate expiry dates. Noon checks
 * read numbers from named rows. They compare reported speed with distance over hours, flag
 * negative or zero fuel on board per grade, and benchmark each ship's daily consumption against
 * the fleet median. Certificate checks parse dated rows with strict formats and grade the whole
 * days left against 30 and 90 day limits. The object holds no mutable state, and the current time
 * is passed in as now.
 */
package com.dalrerio.mail.vessel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Local checks on the structured rows of a report: the arithmetic and the date maths.
 * Pure Kotlin, no Android imports.
 */
object FleetChecks {

    /**
     * NOON is tested first, so a noon report always gets the noon checks whatever checksDates
     * says; kinds matching neither branch produce no flags.
     */
    fun check(kind: ReportKind, entries: List<ScreenEntry>, now: Long): List<ScreenFlag> =
        when {
            kind == ReportKind.NOON -> noon(entries)
            kind.checksDates -> certificates(entries, now)
            else -> emptyList()
        }

    // Forgiving parse: takes the first number in the cell, allowing comma thousands separators.
    // A check whose inputs don't parse stays quiet.

    private fun num(s: String?): Double? {
        if (s.isNullOrBlank()) return null
        // The first alternative needs comma groups of exactly three digits, and the lookahead
        // stops "12345" being cut to "123"; that string falls to the second alternative. Example:
        // "about 1,234.5 nm" yields 1234.5.
        val m = Regex("""-?\d{1,3}(?:,\d{3})*(?!\d)(?:\.\d+)?|-?\d+(?:\.\d+)?""").find(s) ?: return null
        return m.value.replace(",", "").toDoubleOrNull()
    }

    // ---- Noon report ----

    private fun noon(entries: List<ScreenEntry>): List<ScreenFlag> {
        val flags = ArrayList<ScreenFlag>()
        val dayCons = ArrayList<Pair<String, Double>>()
        for (e in entries) {
            val v = e.name
            val dist = num(e.row("Distance (nm)"))
            val hrs = num(e.row("Steaming hours"))
            val speed = num(e.row("Average speed (kn)"))

            if (dist != null && hrs != null && hrs > 0 && speed != null) {
                // Example: 240 nm in 20 h is 12 kn, so a reported 12.6 kn differs by 0.6 and is
                // flagged; 12.4 kn would pass.
                val expected = dist / hrs
                if (abs(expected - speed) > 0.5) {
                    flags += ScreenFlag(
                        ScreenSeverity.CHECK, v,
                        "Speed and run don't tally",
                        "Reported ${fmt(speed)} kn, but ${fmt(dist)} nm in ${fmt(hrs)} h is ${fmt(expected)} kn.",
                    )
                }
            }

            if (speed != null && speed > 25) {
                flags += ScreenFlag(
                    ScreenSeverity.CHECK, v,
                    "Speed looks high", "Average speed reads ${fmt(speed)} kn.",
                )
            }

            // Negative or zero fuel on board, per grade.
            for ((grade, label) in listOf(
                "VLSFO" to "ROB VLSFO (mt)", "HFO" to "ROB HFO (mt)", "MGO" to "ROB MGO (mt)",
            )) {
                val rob = num(e.row(label)) ?: continue
                when {
                    rob < 0 -> flags += ScreenFlag(
                        ScreenSeverity.ALERT, v, "ROB $grade is negative", "On board reads ${fmt(rob)}.",
                    )
                    rob == 0.0 -> flags += ScreenFlag(
                        ScreenSeverity.ALERT, v, "No $grade on board", "ROB $grade reads zero.",
                    )
                }
            }

            val grades = listOf(
                num(e.row("Consumed VLSFO (mt)")),
                num(e.row("Consumed HFO (mt)")),
                num(e.row("Consumed MGO (mt)")),
            )
            // Missing grades are dropped, and a ship with none of the three is left out of the
            // benchmark rather than counted as zero. Scaling to 24 h: 30 mt over 20 h gives 36
            // mt/day.
            val cons = grades.filterNotNull().ifEmpty { null }?.sum()
            if (cons != null && hrs != null && hrs > 0) dayCons += (v to cons / hrs * 24)
        }

        // Benchmark against the fleet median; needs at least three ships to compare.
        if (dayCons.size >= 3) {
            val sorted = dayCons.map { it.second }.sorted()
            // For an even count this takes the upper middle value. Example: [10, 12, 14, 40] gives
            // median 14 and threshold 25.2, so only the 40 is flagged.
            val median = sorted[sorted.size / 2]
            if (median > 0) {
                for ((v, c) in dayCons.filter { it.second > median * 1.8 }) {
                    flags += ScreenFlag(
                        ScreenSeverity.INFO, v,
                        "Consumption above the fleet",
                        "About ${fmt(c)} mt/day against a fleet middle of ${fmt(median)} mt/day. " +
                            "Ship size and weather differ, so compare like with like.",
                    )
                }
            }
        }
        return flags
    }

    // ---- Certificates & compliance ----

    private fun certificates(entries: List<ScreenEntry>, now: Long): List<ScreenFlag> {
        val flags = ArrayList<ScreenFlag>()
        val day = 86_400_000L
        for (e in entries) {
            // Certificates come from the dated rows. If there are none, look at the report date too,
            // otherwise say nothing.
            val certs = e.rows.mapNotNull { r -> parseDate(r.value)?.let { r.label to it } }
                .ifEmpty {
                    // The report date is used only when no row value parses as a date.
                    parseDate(e.date)?.let { listOf("Certificate" to it) } ?: emptyList()
                }
            for ((name, exp) in certs) {
                // Integer division truncates toward zero, so an expiry 12 hours ago gives 0 and
                // reads "expires soon"; expired needs a full day past. 0–30 days is ALERT, 31–90
                // is CHECK, and later dates give nothing.
                val daysLeft = (exp - now) / day
                when {
                    daysLeft < 0 -> flags += ScreenFlag(
                        ScreenSeverity.ALERT, e.name, "$name has expired",
                        "Expired ${-daysLeft} day(s) ago (${dateStr(exp)}).",
                    )
                    daysLeft <= 30 -> flags += ScreenFlag(
                        ScreenSeverity.ALERT, e.name, "$name expires soon",
                        "Expires in $daysLeft day(s), on ${dateStr(exp)}.",
                    )
                    daysLeft <= 90 -> flags += ScreenFlag(
                        ScreenSeverity.CHECK, e.name, "$name due for renewal",
                        "Expires in $daysLeft day(s), on ${dateStr(exp)}.",
                    )
                }
            }
        }
        return flags
    }

    // Tried in order, strictly (not lenient), so out-of-range days or months are rejected.
    private val DATE_FORMATS = listOf(
        "yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy", "dd.MM.yyyy", "dd MMM yyyy",
        "dd MMMM yyyy", "MMM yyyy", "MMMM yyyy",
    )

    fun parseDate(raw: String): Long? {
        // Formats are tried in list order and the first that parses wins. DateFormat.parse does
        // not require the whole string to be consumed, so trailing text after a valid date is
        // ignored.
        val s = raw.trim().take(40)
        if (s.isEmpty()) return null
        for (fmt in DATE_FORMATS) {
            // A fresh formatter per attempt, since SimpleDateFormat keeps parse state and is not
            // thread-safe. Times use the default time zone.
            val sdf = SimpleDateFormat(fmt, Locale.ENGLISH).apply { isLenient = false }
            runCatching { sdf.parse(s) }.getOrNull()?.let { return it.time }
        }
        return null
    }

    /**
     * Formats in the default time zone, matching how parseDate read the date.
     */
    private fun dateStr(millis: Long): String =
        SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(millis))

    /** Whole numbers without decimals, anything else to one decimal place. */
    private fun fmt(d: Double): String =
        if (d == d.toLong().toDouble()) d.toLong().toString() else "%.1f".format(Locale.US, d)
}
