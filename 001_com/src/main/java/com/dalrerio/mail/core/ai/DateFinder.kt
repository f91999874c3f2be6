package com.dalrerio.mail.core.ai

import com.anthropic.core.JsonValue
import com.anthropic.models.messages.JsonOutputFormat
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig
import com.fasterxml.jackson.databind.ObjectMapper
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Finds the dated events an email names (ETA, survey, meeting, deadline and the like).
 *
 * Found two ways. [find] reads the text on the device. [ask] sends the given sentences to
 * Claude and [parse] reads its answer. [unsure] lists sentences that name a kind of event but
 * carry no date the device could read.
 */
object DateFinder {

    private val MAPPER = ObjectMapper()

    /** Words that name a kind of dated event, each with the label it gets. */
    private val KINDS = listOf(
        "eta" to "ETA", "etb" to "ETB", "etd" to "ETD", "etc" to "ETC", "ets" to "ETS",
        "laycan" to "Laycan", "survey" to "Survey", "inspection" to "Inspection", "vetting" to "Vetting",
        "audit" to "Audit", "psc" to "PSC inspection", "dry[ -]?dock(?:ing)?" to "Dry dock",
        "deadline" to "Deadline", "latest by" to "Deadline", "no later than" to "Deadline", "due" to "Due",
        "meeting" to "Meeting", "conference call" to "Meeting", "bunkering" to "Bunkering",
        "crew change" to "Crew change", "berthing" to "Berthing", "sailing" to "Sailing",
        "arrival" to "Arrival", "departure" to "Departure", "loading" to "Loading",
        "discharg(?:e|ing)" to "Discharging",
    ).map { (p, k) -> Regex("(?i)\\b$p\\b") to k }

    /** A month's name, short or in full; the date patterns of the notes card, SOF events and plain search use it too. */
    internal const val MONTH = "jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|sep(?:t(?:ember)?)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?"
    private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    /** A time's unit after its digits, as in "0600 LT" or "1930 hrs". */
    private const val UNIT = "hrs?|lt|utc|gmt|z|h"

    /** Four digits after the month are the year, unless a time unit follows ("15 March 1930 hrs"). */
    private val DAY_MONTH = Regex("(?i)\\b(\\d{1,2})(?:st|nd|rd|th)?[ -]+($MONTH)\\b\\.?(?:[ ,]+((?:19|20)\\d{2})\\b(?!\\s*(?:$UNIT)\\b))?")
    private val MONTH_DAY = Regex("(?i)\\b($MONTH)\\b\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?\\b(?:,?\\s+((?:19|20)\\d{2})\\b(?!\\s*(?:$UNIT)\\b))?")
    private val ISO = Regex("\\b(\\d{4})-(\\d{2})-(\\d{2})\\b")
    private val NUMERIC = Regex("\\b(\\d{1,2})[/.](\\d{1,2})(?:[/.](\\d{2,4}))?\\b")
    /**
     * Anchored at the start of the text after the date, so a time counts only when it directly
     * follows. Only a comma, "at", "@" or "/" may sit between them. Groups 1-2 are H:MM or H.MM,
     * groups 3-4 are HHMM, and group 5 is the unit.
     */
    private val TIME = Regex("(?i)^\\s*(?:,|at|@|/)?\\s*(?:(\\d{1,2})[:.](\\d{2})|(\\d{2})(\\d{2}))\\s*($UNIT)?\\b")

    /** End of a sentence for the on-device pass: sentences, and in a notice, one field per line. */
    private val SENTENCE_END = Regex("(?<=[.!?])(?<!(?i:\\b(?:jan|feb|mar|apr|jun|jul|aug|sep|sept|oct|nov|dec)\\.))\\s+|\\n+")

    /** The connective words that join a place onto a sentence, stripped off either end. */
    private val PLACE_NOISE = Regex(
        "(?i)^(?:at|in|is|will be|now|revised|updated|expected|:|-|–|to|for|the|port of|port|our|vessel|vsl)(?:\\s+|$)" +
            "|(?:^|\\s+)(?:at|in|is|on|will be|now|:|-|–)$",
    )

    /** Dated events named in the subject and body, read on the device, at most 8. */
    fun find(
        subject: String,
        body: String,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<FoundDate> {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val found = mutableListOf<FoundDate>()
        for (line in sentences(subject, body)) {
            // The first entry in KINDS that matches wins, not the word that comes first in the
            // sentence. A line with both "meeting" and "ETA" is labelled ETA.
            val (match, kind) = KINDS.firstNotNullOfOrNull { (re, k) -> re.find(line)?.let { it to k } } ?: continue
            val kindEnd = match.range.last
            // Prefer the first date after the kind; fall back to the first one in the sentence.
            val hit = firstDate(line, kindEnd + 1, today) ?: firstDate(line, 0, today) ?: continue
            val date = hit.date ?: continue

            // The place is whatever sits between the kind and the date, tidied.
            val gap = line.substring(kindEnd + 1, maxOf(kindEnd + 1, minOf(hit.range.first, line.length)))
            val inbetween = gap.replace("\\s+".toRegex(), " ").trim()
            val place = cleanPlace(inbetween)

            val zoneId = if (hit.utc) ZoneOffset.UTC else zone
            val start = (hit.time?.let { LocalDateTime.of(date, it) } ?: date.atStartOfDay())
                .atZone(zoneId).toInstant().toEpochMilli()
            found += FoundDate(
                kind = kind,
                title = (kind + if (place.isNotEmpty()) " $place" else "").trim(),
                start = start,
                allDay = hit.time == null,
                place = place,
                sentence = line.trim().take(300),
            )
        }
        // The first of two entries with the same lowercased title and start is kept, and the
        // subject is checked first. The cap of 8 is applied after removing those duplicates.
        return found.distinctBy { it.title.lowercase() to it.start }.take(8)
    }

    /** Sentences that name a kind of event but carry no date the device could read, for an explicit AI ask. */
    fun unsure(subject: String, body: String): List<String> {
        // today only moves a yearless date by a year and never decides whether one is found, so
        // using the system clock here cannot change the result.
        val today = LocalDate.now()
        return sentences(subject, body)
            .filter { line ->
                KINDS.any { (re, _) -> re.containsMatchIn(line) } && firstDate(line, 0, today) == null
            }
            .map { it.trim().take(300) }
            .take(5)
    }

    /**
     * The subject always counts as the first sentence. Only the first 20,000 body characters are
     * split, and fragments under 6 characters are dropped.
     */
    private fun sentences(subject: String, body: String): List<String> =
        (listOf(subject) + body.take(20_000).split(SENTENCE_END))
            .map { it.trim() }.filter { it.length >= 6 }

    /** Whatever sits between the kind of date and the date itself, reduced to a place if it is one. */
    private fun cleanPlace(raw: String): String {
        var p = raw.take(60)
        // Each pass peels at most one word from each end, because the leading pattern is anchored.
        // "at the port of Singapore" loses "at", then "the", then "port of", leaving "Singapore".
        repeat(3) { p = p.replace(PLACE_NOISE, "").trim() }
        p = p.trimEnd(',', ':', '-', '–', '/').trim()
        // A gap with no letter, such as a bare number, or one outside 2-40 characters gives no
        // place.
        return p.takeIf { it.length in 2..40 && it.any { c -> c.isLetter() } }.orEmpty()
    }

    private class Hit(val range: IntRange, val date: LocalDate?, val time: LocalTime?, val utc: Boolean)

    /** The earliest date written in [s] from [from], with a time right after it if one follows. */
    private fun firstDate(s: String, from: Int, today: LocalDate): Hit? {
        val tail = s.substring(minOf(from, s.length))
        val candidates = listOfNotNull(
            DAY_MONTH.find(tail)?.let { Hit(it.range, date(today, it.groupValues[1].toInt(), month(it.groupValues[2]), it.groupValues[3]), null, false) },
            MONTH_DAY.find(tail)?.let { Hit(it.range, date(today, it.groupValues[2].toInt(), month(it.groupValues[1]), it.groupValues[3]), null, false) },
            ISO.find(tail)?.let { Hit(it.range, runCatching { LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }.getOrNull(), null, false) },
            NUMERIC.find(tail)?.let { Hit(it.range, date(today, it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3]), null, false) },
        ).filter { it.date != null }
        /**
         * Each pattern gives only its first match. One that fails to form a date is dropped, so it
         * cannot hide a valid date found by another pattern.
         */
        val best = candidates.minByOrNull { it.range.first } ?: return null

        val after = tail.substring(best.range.last + 1)
        val t = TIME.find(after)
        var time: LocalTime? = null
        var utc = false
        if (t != null) {
            val h = (t.groupValues[1].ifEmpty { t.groupValues[3] }).toIntOrNull()
            val mi = (t.groupValues[2].ifEmpty { t.groupValues[4] }).toIntOrNull()
            val four = t.groupValues[3].isNotEmpty()
            // Four digits with no separator and no unit that read as a year (1990-2100) are a year, not a time.
            if (h != null && mi != null && h in 0..23 && mi in 0..59 && !(four && h * 100 + mi in 1990..2100 && t.groupValues[5].isEmpty())) {
                time = LocalTime.of(h, mi)
                val z = t.groupValues[5].lowercase()
                utc = z == "utc" || z == "gmt" || z == "z"
            }
        }
        /**
         * The TIME match is indexed within after, which starts one past the date's end. So its
         * last index is shifted by best.range.last + 1 to land back in tail.
         */
        val end = if (time != null) best.range.last + 1 + t!!.range.last else best.range.last
        /**
         * Both ends are moved from tail back into s by the clipped from. For example, from = 10
         * and a match at 4..9 in tail gives 14..19 in s.
         */
        return Hit(best.range.first + minOf(from, s.length)..end + minOf(from, s.length), best.date, time, utc)
    }

    /**
     * An unknown name gives 0, which date() rejects. "sept" and "September" both reduce to "sep".
     */
    private fun month(name: String): Int = 1 + MONTHS.indexOf(name.lowercase().take(3))

    /**
     * A date with no year in an email is almost always the next one. From mid-December,
     * "12 Jan" means next January, not one almost a year in the past, so a date that would
     * land more than 45 days ago rolls forward a year.
     */
    private fun date(today: LocalDate, day: Int, month: Int, yearText: String): LocalDate? {
        // Days 29-31 in short months pass this check and are rejected when LocalDate.of throws.
        if (month !in 1..12 || day !in 1..31) return null
        val year = when {
            yearText.length == 4 -> yearText.toInt()
            // A two-digit year is read as 20xx, so "24" gives 2024. A three-digit year such as
            // "123" falls through to today's year.
            yearText.length == 2 -> 2000 + yearText.toInt()
            else -> today.year
        }
        val date = runCatching { LocalDate.of(year, month, day) }.getOrNull() ?: return null
        // Today 2024-12-20 gives a cutoff of 2024-11-05. "12 Jan" first reads as 2024-01-12, which
        // is before the cutoff, so it becomes 2025-01-12. A written year is never moved.
        return if (yearText.isEmpty() && date.isBefore(today.minusDays(45))) date.plusYears(1) else date
    }

    private val SYSTEM = """
You read sentences from a shipping email and list the dated events they name (ETA, ETB, ETD, laycan,
survey, inspection, audit, bunkering, crew change, meeting, deadline). Answer as JSON only. For each
event give kind (one or two words), title (kind plus place, at most 6 words), date as YYYY-MM-DD, time as
HH:MM in the time written (or null when none), place (or empty) and utc true only when the time is
marked UTC/GMT/Z. Use the "today" given to resolve a month without a year. Never invent a date.
    """.trimIndent()

    /**
     * "time" is required but may be null. additionalProperties false limits each event to the six
     * listed fields.
     */
    private val SCHEMA: JsonOutputFormat.Schema = JsonOutputFormat.Schema.builder()
        .putAdditionalProperty("type", JsonValue.from("object"))
        .putAdditionalProperty(
            "properties",
            JsonValue.from(
                mapOf(
                    "events" to mapOf(
                        "type" to "array",
                        "items" to mapOf(
                            "type" to "object",
                            "properties" to mapOf(
                                "kind" to mapOf("type" to "string"),
                                "title" to mapOf("type" to "string"),
                                "date" to mapOf("type" to "string"),
                                "time" to mapOf("type" to listOf("string", "null")),
                                "place" to mapOf("type" to "string"),
                                "utc" to mapOf("type" to "boolean"),
                            ),
                            "required" to listOf("kind", "title", "date", "time", "place", "utc"),
                            "additionalProperties" to false,
                        ),
                    ),
                ),
            ),
        )
        .putAdditionalProperty("required", JsonValue.from(listOf("events")))
        .putAdditionalProperty("additionalProperties", JsonValue.from(false))
        .build()

    fun prompt(sentences: List<String>, today: LocalDate): String {
        // Gives the model the date that SYSTEM tells it to use for a month written without a year.
        val rule = "Today is $today."
        val block = sentences.joinToString("\n") { "- ${ClaudeCalls.fence(AiGuard.mask(it).text)}" }
        return "$rule\n\n<sentences>\n$block\n</sentences>"
    }

    /** Asks Claude for the dated events in the given sentences. */
    fun ask(
        apiKey: String,
        model: AiModel,
        sentences: List<String>,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<FoundDate> {
        // No request is sent when there is nothing to ask about.
        if (sentences.isEmpty()) return emptyList()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val json = ClaudeCalls.call(apiKey, "find the dates") { client ->
            val params = ClaudeCalls.withFallback(
                MessageCreateParams.builder()
                    .model(model.id)
                    .maxTokens(800)
                    .system(AiAssistant.GUARD + "\n\n" + SYSTEM)
                    .outputConfig(
                        OutputConfig.builder()
                            .effort(OutputConfig.Effort.LOW)
                            .format(JsonOutputFormat.builder().schema(SCHEMA).build())
                            .build(),
                    )
                    .addUserMessage(prompt(sentences, today)),
                model,
            ).build()
            ClaudeCalls.text(ClaudeCalls.create(client, params), "find the dates")
        }
        return parse(json, sentences, zone)
    }

    fun parse(json: String, sentences: List<String>, zone: ZoneId): List<FoundDate> {
        // Malformed JSON yields no events instead of throwing. A missing "events" field does the
        // same.
        val root = runCatching { MAPPER.readTree(json) }.getOrNull() ?: return emptyList()
        return root.path("events").mapNotNull { e ->
            val date = runCatching { LocalDate.parse(e.path("date").asText("")) }.getOrNull() ?: return@mapNotNull null
            // Only H:MM or HH:MM is accepted. "9:30" is padded to "09:30" for LocalTime.parse, and
            // "24:00" fails to parse, so the event becomes all-day.
            val time = e.path("time").asText("").takeIf { it.matches(Regex("\\d{1,2}:\\d{2}")) }
                ?.let { runCatching { LocalTime.parse(it.padStart(5, '0')) }.getOrNull() }
            // With utc true and no time, the day starts at midnight UTC rather than in zone.
            val zoneId = if (e.path("utc").asBoolean(false)) ZoneOffset.UTC else zone
            val start = (time?.let { LocalDateTime.of(date, it) } ?: date.atStartOfDay())
                .atZone(zoneId).toInstant().toEpochMilli()
            val kind = e.path("kind").asText("").trim().take(30).ifEmpty { "Date" }
            val place = e.path("place").asText("").trim().take(60)
            val title = e.path("title").asText("").trim().take(80).ifEmpty { (kind + " " + place).trim() }
            // The sentence that names the place, or else the first one sent.
            val grounded = sentences.firstOrNull { place.isNotEmpty() && it.contains(place, ignoreCase = true) }
                ?: sentences.firstOrNull().orEmpty()
            FoundDate(kind, title, start, time == null, place, grounded, byAi = true)
        }.take(8)
    }
}
