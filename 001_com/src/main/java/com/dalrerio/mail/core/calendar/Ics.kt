/*
 * Converts between calendar text payloads and CalendarEvent objects in both directions. On input,
 * parse unfolds continuation lines and splits each line into name, parameters and value. It groups
 * the lines between BEGIN:VEVENT and END:VEVENT and hands each group to event, which builds one
 * CalendarEvent or drops the group. On output, reply and write describe a single event through
 * build, which wraps the lines in the VCALENDAR/VEVENT envelope and folds each line. The folding
 * written by fold is exactly what parse strips again on the way in.
 */
package com.dalrerio.mail.core.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * RFC 5545. Reads the VEVENTs of an incoming calendar payload and writes
 * single-event REPLY, REQUEST, PUBLISH and CANCEL payloads.
 */
object Ics {

    /** Parse every VEVENT in the payload. Lines outside a VEVENT are skipped,
     *  folded lines (a leading space or tab continues the previous one)
     *  are rejoined. */
    fun parse(ics: String, zone: ZoneId = ZoneId.systemDefault()): List<CalendarEvent> {
        // Unfold first — RFC 5545 wraps long lines by prefixing the
        // continuation with a single space or tab.
        val unfolded = ics.replace("\r\n", "\n").replace(Regex("\n[ \t]"), "")
        // Collects events in payload order; a VEVENT that event rejects is left out rather than
        // failing the whole parse.
        val events = mutableListOf<CalendarEvent>()
        // Null means the loop is outside any VEVENT; while inside, it collects (name, params,
        // value) triples in file order.
        var fields: MutableList<Triple<String, String, String>>? = null
        var method = ""
        for (line in unfolded.split('\n')) {
            val colon = line.indexOf(':')
            // Skips lines with no colon, and lines whose colon is the first character because they
            // have no name.
            if (colon <= 0) continue
            // `NAME;PARAM=VALUE[;PARAM=VALUE…]:VALUE`. The name ends at the
            // first ';', the rest before the colon is the param list.
            val prefix = line.substring(0, colon)
            // Only the name is upper-cased; the parameter text keeps its case, and param matches
            // keys case-insensitively instead.
            val name = prefix.substringBefore(';').uppercase(Locale.ROOT)
            val param = prefix.substringAfter(';', "")
            val value = line.substring(colon + 1).trim()
            // METHOD is taken only while outside a VEVENT, so a METHOD line inside an event is
            // stored as an ordinary field.
            if (name == "METHOD" && fields == null) { method = value.uppercase(Locale.ROOT); continue }
            if (name == "BEGIN" && value.equals("VEVENT", true)) {
                fields = mutableListOf(); continue
            }
            if (name == "END" && value.equals("VEVENT", true)) {
                // event returns null when DTSTART is missing or unparseable, and then nothing is
                // added.
                fields?.let { f -> event(f, method, zone)?.let(events::add) }
                fields = null
                continue
            }
            fields?.add(Triple(name, param, value))
        }
        return events
    }

    private fun event(
        f: List<Triple<String, String, String>>, method: String, zone: ZoneId,
    ): CalendarEvent? {
        // Where a property repeats, first returns its first occurrence.
        fun first(name: String) = f.firstOrNull { it.first == name }
        // Without a DTSTART there is no event, so the whole VEVENT is discarded.
        val (_, sp, sv) = first("DTSTART") ?: return null
        val start = parseTime(sv, sp, zone) ?: return null
        // A DATE value is exactly eight characters (yyyyMMdd), while a DATE-TIME has at least
        // fifteen, so length alone tells them apart.
        val allDay = sv.length == 8
        // Without a usable DTEND an all-day event lasts a day, a timed one an hour.
        val end = first("DTEND")?.let { parseTime(it.third, it.second, zone) }
            ?: (start + if (allDay) 86_400_000L else 3_600_000L)
        val attendees = f.filter { it.first == "ATTENDEE" }.map { (_, ap, av) ->
            Attendee(
                email = av.removePrefix("mailto:").removePrefix("MAILTO:").lowercase(Locale.ROOT),
                name = param(ap, "CN"),
                answer = Answer.of(param(ap, "PARTSTAT")),
                // Only an explicit OPT-PARTICIPANT means optional.
                required = !param(ap, "ROLE").equals("OPT-PARTICIPANT", true),
            )
        }
        // id is left empty here, and uid is empty when the event has no UID line.
        return CalendarEvent(
            id = "",
            uid = first("UID")?.third.orEmpty(),
            title = unescape(first("SUMMARY")?.third ?: "Event"),
            start = start, end = end, allDay = allDay,
            location = unescape(first("LOCATION")?.third.orEmpty()),
            notes = unescape(first("DESCRIPTION")?.third.orEmpty()),
            organiser = first("ORGANIZER")?.third
                ?.removePrefix("mailto:")?.removePrefix("MAILTO:")?.lowercase(Locale.ROOT).orEmpty(),
            attendees = attendees, method = method,
            sequence = first("SEQUENCE")?.third?.toIntOrNull() ?: 0,
            // A CANCEL method or a CANCELLED status both mark the event cancelled.
            cancelled = method == "CANCEL" || first("STATUS")?.third.equals("CANCELLED", true),
        )
    }

    /**
     * Matches the key only at the start of the list or right after ';'. For example, key CN in
     * ROLE=REQ-PARTICIPANT;CN="x" yields x, without the quotes. A missing key gives an empty
     * string.
     */
    private fun param(params: String, key: String): String =
        Regex("""(?i)(?:^|;)$key="?([^;"]+)""").find(params)?.groupValues?.get(1).orEmpty()

    /**
     * Any parse exception becomes null through runCatching, so callers see one failure value.
     */
    private fun parseTime(value: String, params: String, zone: ZoneId): Long? = runCatching {
        when {
            value.length == 8 ->
                LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(zone).toInstant().toEpochMilli()
            // A trailing Z marks UTC; the Z is dropped before parsing against the bare pattern.
            value.endsWith("Z") ->
                LocalDateTime.parse(value.dropLast(1), ICS_TIME).toInstant(ZoneOffset.UTC).toEpochMilli()
            else -> {
                // A TZID that is absent or that ZoneId.of rejects falls back to the caller's zone,
                // and so does a floating time with no TZID.
                val tz = param(params, "TZID").takeIf { it.isNotEmpty() }
                    ?.let { runCatching { ZoneId.of(it.trim('"')) }.getOrNull() } ?: zone
                LocalDateTime.parse(value, ICS_TIME).atZone(tz).toInstant().toEpochMilli()
            }
        }
    }.getOrNull()

    /**
     * Turns \\, \;, \, and \n or \N back into their characters; any other backslash pair is left
     * untouched.
     */
    private fun unescape(s: String) = s
        .replace(Regex("""\\([\\;,nN])""")) { if (it.groupValues[1] in "nN") "\n" else it.groupValues[1] }

    /**
     * Backslashes are doubled first so that the backslashes added by the later replacements are
     * not doubled again.
     */
    private fun escape(s: String) = s
        .replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;")

    private val ICS_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
    private val UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")

    private fun utc(t: Long): String =
        UTC.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneOffset.UTC))

    private fun day(t: Long, zone: ZoneId): String =
        DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(t).atZone(zone).toLocalDate())

    // Wraps at 73 characters, continuation indented — the next line's leading
    // space is what `parse` removes again on the way in.
    private fun fold(line: String): String {
        // Counts UTF-16 chars. A 150-char line becomes segments of 73, 73 and 4, each after the
        // first preceded by CRLF and a space.
        if (line.length <= 73) return line
        val out = StringBuilder()
        var i = 0
        while (i < line.length) {
            val step = 73.coerceAtMost(line.length - i)
            if (i > 0) out.append("\r\n ")
            out.append(line, i, i + step); i += step
        }
        return out.toString()
    }

    fun reply(
        e: CalendarEvent, me: String, myName: String,
        answer: Answer, now: Long = System.currentTimeMillis(),
    ): String = build("REPLY") {
        // Reply times are always written in UTC, even for an all-day event.
        add("UID:${e.uid}")
        add("DTSTAMP:${utc(now)}")
        add("SEQUENCE:${e.sequence}")
        add("ORGANIZER:mailto:${e.organiser}")
        // The attendee's display name falls back to their address when myName is empty.
        add("ATTENDEE;PARTSTAT=${answer.partstat};CN=${escape(myName.ifEmpty { me })}:mailto:$me")
        add("SUMMARY:${escape(e.title)}")
        add("DTSTART:${utc(e.start)}")
        add("DTEND:${utc(e.end)}")
    }

    fun write(
        e: CalendarEvent, organiser: String = e.organiser,
        zone: ZoneId = ZoneId.systemDefault(), now: Long = System.currentTimeMillis(),
    ): String {
        // Cancellation takes priority; otherwise the presence of attendees decides between REQUEST
        // and PUBLISH.
        val method = if (e.cancelled) "CANCEL" else if (e.attendees.isNotEmpty()) "REQUEST" else "PUBLISH"
        return build(method) {
            // Falls back to the local id when no UID was parsed.
            add("UID:${e.uid.ifEmpty { e.id }}")
            add("DTSTAMP:${utc(now)}")
            add("SEQUENCE:${e.sequence}")
            if (e.allDay) {
                // All-day bounds are written as plain dates, taken in the given zone.
                add("DTSTART;VALUE=DATE:${day(e.start, zone)}")
                add("DTEND;VALUE=DATE:${day(e.end, zone)}")
            } else {
                add("DTSTART:${utc(e.start)}")
                add("DTEND:${utc(e.end)}")
            }
            add("SUMMARY:${escape(e.title)}")
            if (e.location.isNotEmpty()) add("LOCATION:${escape(e.location)}")
            if (e.notes.isNotEmpty()) add("DESCRIPTION:${escape(e.notes)}")
            if (organiser.isNotEmpty()) add("ORGANIZER:mailto:$organiser")
            for (a in e.attendees) {
                val role = if (a.required) "REQ-PARTICIPANT" else "OPT-PARTICIPANT"
                add("ATTENDEE;ROLE=$role;PARTSTAT=${a.answer.partstat};RSVP=TRUE;" +
                    "CN=${escape(a.name.ifEmpty { a.email })}:mailto:${a.email}")
            }
            if (e.cancelled) add("STATUS:CANCELLED")
            // The alarm fires reminderMinutes before the start; for example, 15 gives
            // TRIGGER:-PT15M.
            if (e.reminderMinutes > 0 && !e.cancelled) {
                add("BEGIN:VALARM"); add("ACTION:DISPLAY"); add("DESCRIPTION:Reminder")
                add("TRIGGER:-PT${e.reminderMinutes}M"); add("END:VALARM")
            }
        }
    }

    /**
     * The body lambda only supplies the VEVENT properties. Each line is folded and joined with
     * CRLF, and the result ends with a final CRLF.
     */
    private fun build(method: String, body: MutableList<String>.() -> Unit): String =
        (buildList {
            add("BEGIN:VCALENDAR"); add("VERSION:2.0"); add("PRODID:-//Eagle Mail//EN")
            add("METHOD:$method"); add("BEGIN:VEVENT")
            body()
            add("END:VEVENT"); add("END:VCALENDAR")
        }).joinToString("\r\n") { fold(it) } + "\r\n"

    private fun MutableList<String>.add(s: String) { this.add(s) }
}
