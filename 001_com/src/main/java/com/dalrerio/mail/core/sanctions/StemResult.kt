package com.dalrerio.mail.core.sanctions

/** The complete output of one screening run. */
data class StemResult(
    val time: Long,
    val ref: String,                 // this record's own reference
    val flag: String,                // vessel flag state
    val rows: List<StemHit>,
    val places: List<String>,        // plain risk notes
    val redFlags: Map<String, FlagState>,
    val redFlagNotes: Map<String, String>,
    val lists: String,               // description of the lists screened against
) {
    val totalHits: Int get() = rows.sumOf { it.hits.size }

    /** Any exact or strong hit is serious; possible hits alone are not. */
    val serious: Boolean get() = rows.any { row -> row.hits.any { it.strength != Strength.POSSIBLE } }

    val concerns: Int get() = redFlags.count { it.value == FlagState.CONCERN }

    /** Compressed one-liner summarising the screening. */
    fun recordSummary(): String {
        val parts = rows.map { r ->
            val who = r.party.name.ifBlank { r.party.imo.ifBlank { r.party.domain } }
            // Only the first three hits are named per row, keeping the line short.
            val m = if (r.hits.isEmpty()) "no match"
            else r.hits.take(3).joinToString(", ") { "${it.matchedName} (${it.listed.source.label}, ${it.strength.name.lowercase()})" }
            "${r.role} $who: $m"
        }
        val extra = buildList {
            if (places.isNotEmpty()) add("Risk notes: " + places.joinToString("; "))
            val concerns = redFlags.filterValues { it == FlagState.CONCERN }.keys.map { AisRedFlags.title(it) }
            if (concerns.isNotEmpty()) add("AIS concerns: " + concerns.joinToString(", "))
        }
        // Gives "No parties screened" only when there are no rows, risk notes or AIS concerns.
        return (parts + extra).joinToString(" · ").ifEmpty { "No parties screened" }
    }
}
