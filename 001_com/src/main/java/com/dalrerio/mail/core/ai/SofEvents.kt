package com.dalrerio.mail.core.ai

import com.fasterxml.jackson.databind.ObjectMapper
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

/**
 * Pulls a ship's TIME OF EVENTS out of a Statement of Facts email — the port log with
 * a date and time per event — two ways:
 *
 *  • **Pattern parsing** ([parse]) — a line with a date and a time is an event. Free
 *    and instant; handles the common "1. Date 12.03.2026 | Alongside berth | 20:30"
 *    rows, separators, and AM/PM-less 24-hour clocks.
 *  • **Claude** ([ask]) — for the free-form formats where there is no tidy two times a
 *    line ("Anchored the vessel at Port X at 06:00" then later "Arrival at pilots at
 *    07:30"). Structured output, with the text masked and fenced before it is sent.
 *
 * A span (say rain between two times) becomes an event at its start; the second time
 * becomes the event's end. No event is made up that the email didn't say.
 */
object SofEvents {

    /** Whether the subject or the start of the body names a statement of facts, SOF, time sheet or port log. */
    fun looksLikeSof(subject: String, body: String): Boolean =
        Regex("""(?i)statement of facts|\bSOF\b|time sheet|port log""")
            .containsMatchIn(subject + "\n" + body.take(3_000))

    // ---- vessel and port ------------------------------------------------------------

    private val VESSEL_LINE = Regex(
        """(?im)^\s*(?:vessel(?:'s)? name|vessel|ship(?:'s)? name|ship|m/?v|m/?t)\s*[:.\-]\s*(.{2,40}?)\s*$"""
    )
    private val PORT_LINE = Regex(
        """(?im)^\s*(?:port of (?:call|loading|discharge)|load port|discharge port|port|place|berth at)\s*[:.\-]\s*(.{2,40}?)\s*$"""
    )
    // The name after an M/V, M/T or M/S prefix, up to four words.
    private val SHIP_NAME = Regex("""\b(?:M/?V|M/?T|M/?S|MV\.|MT\.)\s+([A-Z0-9][A-Za-z0-9'\-]*(?:\s+[A-Z0-9][A-Za-z0-9'\-]*){0,3})""")
    /**
     * Anchored at line end: the port is the last one to three capitalised words after "at", "port
     * of" or a separator.
     */
    private val AT_PORT = Regex("""(?:(?i:\bat|\bport of)|[-–,/|])\s+([A-Z][A-Za-z']+(?:\s+[A-Z][A-Za-z']+){0,2})\s*$""")

    /**
     * Best-effort vessel and port from the subject and the start of the email:
     * labelled fields ("Vessel: …", "Port of Call: …") first, then the M/V name and
     * the port out of the subject or the first non-empty body line, like
     * "Statement of Facts | M/V <name> | <port>".
     * Returns a pair of possibly-empty strings, each at most 40 characters.
     */
    fun vesselPort(subject: String, body: String): Pair<String, String> {
        val probe = body.take(3_000)
        val vessel = VESSEL_LINE.find(probe)?.groupValues?.get(1)?.trim()?.trimEnd(',', '.')
            ?: (SHIP_NAME.find(subject) ?: SHIP_NAME.find(probe))?.groupValues?.get(1)?.trim()
        val firstLine = probe.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
        val port = PORT_LINE.find(probe)?.groupValues?.get(1)?.trim()?.trimEnd(',', '.')
            ?: listOf(subject, firstLine).firstNotNullOfOrNull { line ->
                // Cut brackets, then drop everything up to the vessel name so the
                // port does not swallow half the sentence.
                val stripped = line.replace(Regex("""\(.*?\)"""), "").trim()
                // Only text after the first occurrence of the vessel name is searched, so "M/V
                // <name> at <port>" yields the port.
                val cut = if (vessel != null && stripped.contains(vessel)) {
                    stripped.substringAfter(vessel)
                } else stripped
                AT_PORT.find(cut)?.groupValues?.get(1)?.trim()?.takeIf {
                    // Rejects a document label such as "Statement of Facts" picked up as the last
                    // words of a subject.
                    !it.contains(Regex("(?i)statement|facts|\\bsof\\b|time sheet|port log|\\bnor\\b|report|draft|revised|final"))
                        && it != vessel
                }
            }
        return vessel.orEmpty().take(40) to port.orEmpty().take(40)
    }

    // ---- pattern parsing ------------------------------------------------------------

    /** After a month's name, four digits are the year only when a time follows on the line; else they are the time. */
    private val DATE = Regex(
        """(?i)\b(?:(\d{1,2})[/.](\d{1,2})[/.](\d{2,4})|""" +
            """(\d{4})-(\d{2})-(\d{2})|""" +
            """(\d{1,2})(?:st|nd|rd|th)?\s+(${DateFinder.MONTH})\.?(?:\s+((?:19|20)\d{2})(?=.*\b\d{2}:?\d{2}\b))?)\b"""
    )
    /**
     * Both the hour and the minute need two digits, so "0830" and "08:30 hrs" match but "8:30"
     * does not.
     */
    private val TIME = Regex("""\b(\d{2}):?(\d{2})\b(?:\s*(?:hrs|lt|h)\b)?""")
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    private fun toDate(m: MatchResult, today: LocalDate): LocalDate? = runCatching {
        val g = m.groupValues
        when {
            g[1].isNotEmpty() -> { // 12.03.2026 (day first)
                val yearPart = g[3]
                // A two-digit year is taken as 20xx, so "26" gives 2026.
                val year = if (yearPart.length == 2) 2000 + yearPart.toInt() else yearPart.toInt()
                LocalDate.of(year, g[2].toInt(), g[1].toInt())
            }
            g[4].isNotEmpty() -> LocalDate.of(g[4].toInt(), g[5].toInt(), g[6].toInt())
            else -> {
                // Without a year the event lands in the year of today, which the caller can fix.
                val year = g[9].ifEmpty { today.year.toString() }.toInt()
                // The month is the first three letters of the word, so "Sept" and "September" both
                // give 9.
                LocalDate.of(year, MONTHS.indexOf(g[8].lowercase(Locale.ROOT).take(3)) + 1, g[7].toInt())
            }
        }
    }.getOrNull()

    /**
     * Every dated-and-timed line becomes an event. Lines without both a date and a time
     * are skipped — a report with no times has no time of events, and inventing one is
     * worse than showing nothing. A timed line without its own date takes the date of
     * the last event line.
     */
    fun parse(text: String, zone: ZoneId, today: LocalDate = LocalDate.now()): List<SofEvent> {
        val out = mutableListOf<SofEvent>()
        var lastDate: LocalDate? = null
        // At most 400 lines are read; events further down are not returned.
        for (raw in text.lines().take(400)) {
            val line = raw.trim().trimStart('-', '•', '*', '·').trim()
            if (line.length < 6) continue
            val dateMatch = DATE.find(line)
            // A date that fails to build (31.02.2026) falls back to the previous event's date, and
            // the clock is still searched only after the bad date.
            val date = dateMatch?.let { toDate(it, today) } ?: lastDate
            // Ignore any clock that is part of the date itself (12.03 08.30 rows).
            val scanFrom = if (dateMatch != null) line.substring(dateMatch.range.last + 1) else line
            val times = TIME.findAll(scanFrom).mapNotNull { t ->
                val hh = t.groupValues[1].toInt()
                val mm = t.groupValues[2].toInt()
                // Out-of-range pairs such as "9975" are dropped rather than throwing from
                // LocalTime.of.
                if (hh !in 0..23 || mm !in 0..59) null else LocalTime.of(hh, mm) to t.range
            }.toList()
            if (date == null || times.isEmpty()) continue
            // The carried date is updated only by lines that produce at least one time, so an
            // undated heading line does not move it.
            lastDate = date

            // The event is the text before the date (or, without a date, before the
            // first time), unless that is only a row label ("1. Date"); then, in a "|" row, the
            // text between the date and the first time; else the text after the last time.
            val head = if (dateMatch != null) line.substring(0, dateMatch.range.first)
            else line.substring(0, times.first().second.first)
            val mid = if (dateMatch != null && '|' in line)
                scanFrom.substring(0, times.first().second.first).trim().trim('|', ':', '-', '–').trim() else ""
            val event = head.trim().trimEnd(':', '-', '–', ',', '|').trim()
                .takeUnless { Regex("""(?i)(\d+[.)]?\s*)?(date)?""").matches(it) }.orEmpty().ifEmpty { mid }.ifEmpty {
                scanFrom.substring(times.last().second.last + 1)
                    .trim().trimStart(':', '-', '–').trim()
            }
            // Fragments under three characters are not treated as event text.
            if (event.length < 3) continue

            val start = LocalDateTime.of(date, times[0].first).atZone(zone).toInstant().toEpochMilli()
            // Only the first two times count; a third on the same line is ignored.
            val end = times.getOrNull(1)?.let {
                // A span that crosses midnight ends the next day.
                val e = LocalDateTime.of(date, it.first)
                (if (it.first.isBefore(times[0].first)) e.plusDays(1) else e)
                    .atZone(zone).toInstant().toEpochMilli()
            }
            out += SofEvent(event.take(80), start, end)
        }
        return out.sortedBy { it.start }
    }

    // ---- Claude fallback ------------------------------------------------------------

    private val MAPPER = ObjectMapper()

    private val SYSTEM = """
        You read a statement of facts (port log) for a ship and list every event with its date and time as
        written: date YYYY-MM-DD, start HH:MM, end HH:MM or null for a span (rain, stoppages). Keep the event
        wording short. Answer as JSON only. Never invent an event or a time.
    """.trimIndent()

    /**
     * "end" is required but nullable, so the model has to state null for a point event instead of
     * leaving the key out.
     */
    private val SCHEMA = objectSchema(
        mapOf(
            "events" to mapOf(
                "type" to "array",
                "items" to mapOf(
                    "type" to "object",
                    "properties" to mapOf(
                        "event" to mapOf("type" to "string"),
                        "date" to mapOf("type" to "string"),
                        "start" to mapOf("type" to "string"),
                        "end" to mapOf("type" to listOf("string", "null"))
                    ),
                    "required" to listOf("event", "date", "start", "end"),
                    "additionalProperties" to false
                )
            )
        ),
        listOf("events")
    )

    fun ask(apiKey: String, model: AiModel, text: String, zone: ZoneId): List<SofEvent> {
        // Only the first 12,000 characters are masked and sent.
        val masked = AiGuard.mask(text.take(12_000))
        val body = ClaudeCalls.fence(masked.text, "sof")
        val json = jsonCall(
            apiKey, model, "read the statement of facts", SYSTEM, SCHEMA,
            "<sof>\n$body\n</sof>", 2_000L
        )
        // This resolves to the JSON overload below, not the text parser: Kotlin prefers the
        // candidate that needs no default argument, so the model's answer is never pattern-parsed.
        return parse(json, zone)
    }

    fun parse(json: String, zone: ZoneId): List<SofEvent> {
        // Malformed JSON from the model yields no events rather than an error.
        val root = runCatching { MAPPER.readTree(json) }.getOrNull() ?: return emptyList()
        return root.path("events").mapNotNull { e ->
            val date = runCatching { LocalDate.parse(e.path("date").asText("")) }.getOrNull() ?: return@mapNotNull null
            // Padding turns "7:30" into "07:30", which LocalTime.parse requires.
            val start = runCatching { LocalTime.parse(e.path("start").asText("").padStart(5, '0')) }
                .getOrNull() ?: return@mapNotNull null
            val endStr = e.path("end").asText("")
            // A missing end, JSON null or any text not shaped like H:MM leaves the event
            // open-ended.
            val end = if (endStr.matches(Regex("""\d{1,2}:\d{2}"""))) {
                runCatching { LocalTime.parse(endStr.padStart(5, '0')) }.getOrNull()
            } else null
            SofEvent(
                e.path("event").asText("").trim().take(80).ifEmpty { "Event" },
                LocalDateTime.of(date, start).atZone(zone).toInstant().toEpochMilli(),
                end?.let {
                    // An end earlier than the start is taken as past midnight, e.g. 23:10 to 01:40
                    // ends on the next day.
                    val end = LocalDateTime.of(date, it)
                    (if (it.isBefore(start)) end.plusDays(1) else end)
                        .atZone(zone).toInstant().toEpochMilli()
                },
                true
            )
        }.sortedBy { it.start }
    }
}
