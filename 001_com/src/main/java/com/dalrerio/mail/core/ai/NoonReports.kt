package com.dalrerio.mail.core.ai

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.time.LocalDate

/**
 * Noon-report reader.
 *
 * Two ways to read a report:
 *
 *  • **Baseline**: [looksLikeNoon] + [parse]. A deterministic matcher over
 *    a fixed vocabulary of maritime labels. Tab-separated rows are first
 *    recombined into `Label: value` lines by [tableLines], and spreadsheet
 *    date serials are turned into ISO dates by [excelDate].
 *  • **AI**: [ask] sends the masked body to the model and [parse] reads
 *    its JSON answer.
 *
 * Both produce a [NoonRow].
 */
object NoonReports {
    /** "Re:", "Fw:" and "Fwd:" prefixes at the start of a subject, repeated or not; daily reports strip them too. */
    internal val REPLY_PREFIX = Regex("""(?i)^\s*((re|fw|fwd)\s*:\s*)+""")


    private val MAPPER = ObjectMapper()

    // ── deterministic baseline ──────────────────────────────────────

    /** Quick check whether a mail looks like a noon report. */
    fun looksLikeNoon(subject: String, body: String): Boolean =
        subject.contains(Regex("""(?i)\bnoon\b""")) ||
            body.take(2000).contains(Regex("""(?i)noon report|noon position"""))

    /** A "Label: value" line. */
    private val LINE = Regex("""^\s*([A-Za-z][A-Za-z0-9 /()°%.\-]{1,50}?)\s*:\s*(.+?)\s*$""")

    /** Vocabulary that marks a cell as a label. */
    private val LABELS = listOf(
        "vessel", "ship", "date", "report", "noon", "position", "posn",
        "lat", "long", "lon", "course", "heading", "speed", "average speed",
        "avg speed", "distance", "dist", "dtg", "to go", "remaining distance",
        "eta", "rob", "fresh water", "fw", "consumption", "consumed", "cons",
        "weather", "wind", "sea", "swell", "remark",
    )

    /** Keys that name the distance still to go rather than the distance run. */
    private val TO_GO = Regex("""(?i)to go|dtg|remaining""")

    private fun isLabel(cell: String): Boolean {
        val c = cell.trim().trimEnd(':').trim().lowercase()
        if (c.length !in 2..50 || !c.first().isLetter()) return false
        // Labels may carry a few unit digits (HFO 380) but no date digits.
        if (c.count { it.isDigit() } > 2) return false
        // Vocabulary entries shorter than four chars need a space, '/' or '(' after them. So "sea"
        // matches "sea state" but not "season", while "long" matches "longitude".
        return LABELS.any { c == it || c.startsWith("$it ") || c.startsWith("$it/")
            || c.startsWith("$it(") || c.startsWith(it) && it.length >= 4 }
    }

    /**
     * Turns a tab-separated body into `Label: value` lines. A row of three
     * or more label cells directly above a value row is joined column-wise;
     * otherwise each label cell is paired with the next non-empty cell of
     * the same row. Rows that yield no pair are kept, tabs turned to spaces.
     */
    internal fun tableLines(body: String): List<String> {
        val rows = body.lines()
        val out = ArrayList<String>()
        var i = 0
        while (i < rows.size) {
            val line = rows[i]
            val cells = line.split('\t').map { it.trim() }
            // Plain "Label: value" lines reach LINE verbatim, with only tabs turned into spaces.
            if (cells.count { it.isNotEmpty() } < 2) {
                out.add(line.replace('\t', ' ')); i++; continue
            }
            // Header row directly over a value row: join column-wise.
            val filled = cells.filter { it.isNotEmpty() }
            val next = rows.getOrNull(i + 1)?.split('\t')?.map { it.trim() }
            // A value row must not contain a digit-free label, so a second header row is not taken
            // as values.
            if (filled.size >= 3 && filled.all(::isLabel) && next != null &&
                next.count { it.isNotEmpty() } >= 2 &&
                next.filter { it.isNotEmpty() }.none { isLabel(it) && it.none { ch -> ch.isDigit() } }
            ) {
                for ((index, h) in cells.withIndex()) {
                    // Cells are matched by their unfiltered column index, so empty cells keep
                    // header and value columns aligned.
                    val v = next.getOrNull(index).orEmpty()
                    if (h.isEmpty() || v.isEmpty()) continue
                    out.add("${h.trimEnd(':').trim()}: $v")
                }
                // Both the header row and the value row are consumed.
                i += 2; continue
            }
            var j = 0
            var any = false
            while (j < cells.size) {
                val c = cells[j]
                val v = cells.drop(j + 1).firstOrNull { it.isNotEmpty() }
                val vAt = if (v == null) -1
                    else cells.subList(j + 1, cells.size).indexOfFirst { it.isNotEmpty() } + j + 1
                when {
                    // A value that is itself a digit-free label is not paired, so "Speed\tCourse"
                    // gives nothing. "Speed\t11.8\tCourse\t078" gives "Speed: 11.8" and "Course:
                    // 078".
                    c.isNotEmpty() && isLabel(c) && v != null && !(isLabel(v) && v.none { ch -> ch.isDigit() }) -> {
                        out.add("${c.trimEnd(':').trim()}: $v")
                        // This skips past the consumed value so it is never re-read as a label.
                        any = true; j = vAt + 1
                    }
                    else -> j++
                }
            }
            if (!any) out.add(line.replace('\t', ' '))
            i++
        }
        return out
    }

    /** Spreadsheet serial ("44577" [+frac]) → "YYYY-MM-DD[ HH:MM]"; else passthrough. */
    internal fun excelDate(v: String): String {
        val d = v.trim().toDoubleOrNull() ?: return v
        // The range keeps ordinary numbers such as speeds, distances or ROB figures passing
        // through unchanged.
        if (d !in 30000.0..80000.0) return v
        val day = LocalDate.of(1899, 12, 30).plusDays(d.toLong())
        // The fraction is the time of day: .5 gives 720 minutes, printed as "12:00".
        val mins = Math.round((d - d.toLong()) * 24 * 60).toInt()
        return if (mins == 0) day.toString() else "%s %02d:%02d".format(day, mins / 60, mins % 60)
    }

    fun parse(subject: String, body: String): NoonRow {
        val f = LinkedHashMap<String, String>() // insertion order = report order
        // Only the first 400 recombined lines are scanned.
        for (l in tableLines(body).take(400)) {
            // The label charset has no ':', so the first colon splits. "ETA: 12:00" gives the key
            // "eta" and the value "12:00".
            val m = LINE.find(l) ?: continue
            val key = m.groupValues[1].lowercase().trim()
            f.putIfAbsent(key, m.groupValues[2].trim()) // first occurrence wins
        }
        fun lookup(keys: List<String>, except: Regex? = null): String {
            for (k in keys) {
                // Keys are tried in list order, so list order sets priority. Within a key the
                // first matching field in report order wins. "[ ]" is skipped like a blank value.
                f.entries.firstOrNull { (lk, lv) ->
                    (lk == k || lk.startsWith(k)) && (except == null || !except.containsMatchIn(lk))
                        && lv.isNotBlank() && lv != "[ ]"
                }?.value?.let { return it }
            }
            // An empty string means not found, and callers chain ifEmpty fallbacks on it.
            return ""
        }
        // Thousands commas and a trailing mt/m3/t unit are stripped, so "1,234.5 MT" becomes
        // 1234.5.
        fun num(s: String): Double? = s.replace(",", "").replace(Regex("(?i)\\s*(mt|m3|t)$"), "").trim().toDoubleOrNull()
        // "Course / Speed" → "078 / 11.8" → split; "ROB: fuel/diesel/water" → "316.4/104.3/60.2 MT"
        val courseSpeedRaw = lookup(listOf("course / speed"))
        val robRaw = lookup(listOf("rob fuel / diesel / fresh water"))
        val robParts = robRaw.split("/").map { it.trim().removeSuffix("MT").trim() }
        // Parts are used only when the combined field splits into exactly three. "316.4/104.3/60.2
        // MT" gives fuel 316.4, diesel 104.3 and water 60.2. Otherwise every part is empty and the
        // per-grade lookups take over.
        fun robAt(i: Int) = robParts.getOrNull(i)?.takeIf { robParts.size == 3 }.orEmpty()
        fun sumOrEmpty(vals: List<Double>, fmt: String): String = if (vals.isEmpty()) "" else fmt.format(vals.sum())

        // Vessel: explicit field, else the subject's head before ':' when it is 2..40 chars long.
        val subj = subject.replace(REPLY_PREFIX, "")
        val subjectHead = subj.substringBefore(":", "").trim()
        val subjVessel = if (':' in subj && subjectHead.length in 2..40) subjectHead else ""
        // ROB/consumption: summed fuel grades as a fallback when no single
        // aggregate field exists.
        val consumption = lookup(listOf("consumption last 24 h", "consumption", "daily consumption", "fuel consumption"))
            .ifEmpty { sumOrEmpty(listOf("consumed vlsfo", "consumed hfo", "consumed mgo", "consumed lsmgo")
                .mapNotNull { num(lookup(listOf(it))) }, "%.1f MT") }
        // Grades found are summed, so 300 + 16.4 gives "316.4". If no grade is found the result
        // stays empty.
        val fuel = robAt(0).ifEmpty { sumOrEmpty(listOf("rob vlsfo", "rob hfo", "rob lsfo", "rob ifo")
            .mapNotNull { num(lookup(listOf(it))) }, "%.1f") }
        val robDiesel = robAt(1).ifEmpty { lookup(listOf("rob mgo/mdo", "rob mgo", "rob lsmgo", "rob mdo", "rob diesel")) }
        val robWater = robAt(2).ifEmpty { lookup(listOf("rob fresh water", "rob fw", "fresh water", "fw rob")) }
        // Lat/long joined into one field, used when no position is given.
        val latLong = listOf(lookup(listOf("latitude", "lat")), lookup(listOf("longitude", "long", "lon")))
            .filter { it.isNotBlank() }.joinToString(" ")
        return NoonRow(
            vessel = lookup(listOf("vessel", "ship name", "ship")).ifEmpty { subjVessel },
            date = excelDate(lookup(listOf("date", "report sent", "noon date", "report time")))
                .ifEmpty {
                    // The date falls back to whatever follows "noon report" in the subject.
                    Regex("""(?i)noon report\s+(.+)$""").find(subject)?.groupValues?.get(1)?.trim().orEmpty()
                },
            position = lookup(listOf("position", "posn", "noon position")).ifEmpty { latLong },
            course = courseSpeedRaw.substringBefore("/").trim().ifEmpty { lookup(listOf("course", "heading")) },
            speed = courseSpeedRaw.substringAfter("/", "").trim()
                .ifEmpty { lookup(listOf("average speed", "avg speed", "speed")) }.removeSuffix("kn").trim(),
            // Keys carrying to-go/dtg/remaining are excluded here; those
            // belong to toGo below.
            distance = lookup(listOf("distance run since last noon", "distance since last report",
                "distance since last noon", "distance run", "dist run", "distance"),
                except = TO_GO),
            toGo = lookup(listOf("distance to go", "dtg", "remaining distance", "to go")),
            eta = excelDate(lookup(listOf("eta"))),
            robFuel = fuel,
            robDiesel = robDiesel,
            robWater = robWater,
            consumption = consumption,
            weather = lookup(listOf("weather / sea", "weather"))
                .ifEmpty { listOf(lookup(listOf("wind")),
                    lookup(listOf("sea / swell", "sea state", "sea")))
                    .filter { it.isNotBlank() }.joinToString(", ") },
            remarks = lookup(listOf("remarks", "remark")),
        )
    }

    // ── AI reader ───────────────────────────────────────────────────

    private val SYSTEM = """
        You read a ship's noon report in any layout and fill the fields as written (do not convert units or
        invent values; leave a field empty when the report does not give it). Answer as JSON only.""".trimIndent()

    private val FIELDS = listOf(
        "vessel", "date", "position", "course", "speed", "distance", "toGo", "eta",
        "robFuel", "robDiesel", "robWater", "consumption", "weather", "remarks",
    )

    private val SCHEMA = objectSchema(FIELDS.associateWith { mapOf("type" to "string") }, FIELDS)

    /** Reads the report with the model and parses its JSON answer. */
    fun ask(apiKey: String, model: AiModel, subject: String, body: String): NoonRow {
        val json = jsonCall(
            apiKey, model,
            what = "read the noon report",
            system = SYSTEM,
            schema = SCHEMA,
            user = "<report>\nSubject: ${ClaudeCalls.fence(subject)}\n\n" +
                "${ClaudeCalls.fence(AiGuard.mask(body.take(6_000)).text, tag = "report")}\n</report>",
            maxTokens = 900,
        )
        // The one-argument String overload reads the model's JSON. It is not the baseline matcher.
        return parse(json)
    }

    /** Row from the model's JSON; each field is trimmed and capped at 120 chars. */
    fun parse(json: String): NoonRow {
        // Invalid JSON still yields an all-empty row flagged structured, so callers get a row
        // either way.
        val r: JsonNode = runCatching { MAPPER.readTree(json) }.getOrNull()
            ?: return NoonRow(byAi = true)
        // Missing or null fields become empty text, and numbers come back as their text. Every
        // field is cut to 120 chars.
        fun t(k: String) = r.path(k).asText("").trim().take(120)
        return NoonRow(
            vessel = t("vessel"),
            date = t("date"),
            position = t("position"),
            course = t("course"),
            speed = t("speed"),
            distance = t("distance"),
            toGo = t("toGo"),
            eta = t("eta"),
            robFuel = t("robFuel"),
            robDiesel = t("robDiesel"),
            robWater = t("robWater"),
            consumption = t("consumption"),
            weather = t("weather"),
            remarks = t("remarks").take(300),
            byAi = true,
        )
    }
}
