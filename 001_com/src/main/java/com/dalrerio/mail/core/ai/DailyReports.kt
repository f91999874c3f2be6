package com.dalrerio.mail.core.ai

/**
 * Daily / shift / weekly progress reports: `Label: value` KPI pairs, aggregated by column
 * across many reports, in any order.
 */
object DailyReports {

    /**
     * Label starts with a letter and runs 2–51 characters; the lazy match stops at the first ':'
     * or '=', so 'Time: 10:30' keeps '10:30' as the value.
     */
    private val LINE = Regex("^\\s*([A-Za-z][A-Za-z0-9 /()%.&'\\-]{1,50}?)\\s*[:=]\\s*(.+?)\\s*$")

    /** Site/branch/project aliases for the From column. */
    private val FROM_KEYS = listOf(
        "site", "branch", "office", "store", "shop", "project", "location", "unit", "team", "from", "department",
    )
    private val DATE_KEYS = listOf("date", "report date", "day", "for date", "period", "week")

    /** Looks like a daily/shift/weekly NUMBERS report: daily/shift/weekly/progress/sales/stock/site + report/update/summary/log, or DPR/DSR — but never a noon report. */
    fun looksLikeDaily(subject: String, body: String): Boolean {
        val head = "$subject\n${body.take(1500)}"
        // Checked before the report pattern, so a noon report that mentions a progress report is
        // still rejected.
        if (Regex("""(?i)\bnoon\b""").containsMatchIn(head)) return false
        return Regex("""(?i)\b(daily|end of day|end-of-day|eod|shift|weekly|site|progress|status|sales|stock)\s+(report|update|summary|log)\b|\bDPR\b|\bDSR\b""").containsMatchIn(head)
    }

    /**
     * KPI fields from one report: `Label: value` pairs from [NoonReports.tableLines];
     * From takes site/branch/project labels or the subject's prefix before ':';
     * Date goes through [NoonReports.excelDate].
     */
    fun parse(subject: String, body: String): DailyRow {
        val fields = LinkedHashMap<String, Pair<String, String>>() // first wins; key = lowercase label
        for (l in NoonReports.tableLines(body).take(400)) {
            if (fields.size >= 40) break
            val m = LINE.find(l) ?: continue
            val label = m.groupValues[1].trim()
            val value = m.groupValues[2].trim().take(200)
            // Quoted mail headers and URL schemes would otherwise be read as KPI pairs.
            if (label.lowercase() in setOf("to", "cc", "bcc", "subject", "sent", "re", "fw", "fwd", "http", "https", "mailto")) continue
            if (value.isBlank() || value == "[ ]") continue // empty cells and unticked checkboxes
            fields.putIfAbsent(label.lowercase(), label to value)
        }
        var from = parseTake(fields, FROM_KEYS) ?: ""
        val subj = subject.replace(NoonReports.REPLY_PREFIX, "")
        if (from.isBlank() && subj.contains(':')) {
            // E.g. subject 'North Yard: daily report' gives 'North Yard'; prefixes outside 2..40
            // characters are dropped.
            from = subj.substringBefore(':').trim().takeIf { it.length in 2..40 }.orEmpty()
        }
        val date = parseTake(fields, DATE_KEYS)?.let { NoonReports.excelDate(it) } ?: ""
        return DailyRow(date, from, fields.values.toList())
    }

    /** CSV across reports: DATE, site column, then one column per KPI label (first-appearance order). */
    fun csv(rows: List<DailyRow>, fromHeader: String = "Site"): String {
        val cols = LinkedHashSet<String>()
        val seen = HashSet<String>()
        rows.forEach { r -> r.fields.forEach { if (seen.add(it.first.lowercase())) cols.add(it.first) } }
        // Every cell is quoted and inner quotes are doubled, so commas and newlines in a value
        // stay in one cell.
        fun q(s: String) = "\"${s.replace("\"", "\"\"")}\""
        val sb = StringBuilder()
        sb.append((listOf("Date", fromHeader) + cols).joinToString(",") { q(it) }).append('\n')
        for (r in rows) sb.append((listOf(r.date, r.from) + cols.map { r.value(it) }).joinToString(",") { q(it) }).append('\n')
        return sb.toString()
    }

    /** Value of the first matching alias; removed so leftovers become fields in their original order. */
    private fun parseTake(fields: LinkedHashMap<String, Pair<String, String>>, keys: List<String>): String? {
        for (k in keys) {
            // Matches the alias alone or followed by more words: 'site name' counts for 'site',
            // 'sites' does not. Alias list order sets priority.
            val hit = fields.keys.firstOrNull { it == k || it.startsWith("$k ") } ?: continue
            return fields.remove(hit)?.second
        }
        return null
    }
}
