package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * THE BOARD of a fleet mailbox — one row per vessel, pure and testable.
 * Folds the roster with the latest status of each ship into the board:
 * who reported recently, who didn't, and which problems were raised across
 * the whole fleet at a glance.
 */
object FleetBoard {

    /** Kind tag of a fleet mailbox. */
    const val KIND = "fleet"

    /**
     * Reports older than this render the row warnings even when the last one
     * was all-green — yesterday's "all clear" is not today's.
     */
    private const val STALE_MS = 48 * 60 * 60 * 1000L

    /** Display name of the group collecting rows without a declared group. */
    const val UNGROUPED = "Other vessels"

    /**
     * Site key for a display name: lowercased, non-alphanumeric runs turned
     * into dashes, at most 40 characters, prefixed with `SITE-`; blank when
     * nothing usable remains.
     */
    fun siteCode(name: String): String {
        // "  MV Sea Star! " becomes "mv-sea-star", so the key is "SITE-mv-sea-star".
        val slug = name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-")
            .trim('-').take(40)
        return if (slug.isEmpty()) "" else "SITE-$slug"
    }

    fun isSite(key: String): Boolean = key.startsWith("SITE-")

    /**
     * One board row. [group] blank = ungrouped. [problems] live in the
     * `problems` value as ` | `-joined one-liners; [at] is the newest
     * report's time (0 = never).
     */
    @Serializable
    data class Row(
        val imo: String,
        val name: String,
        val group: String = "",
        val at: Long = 0L,
        val values: Map<String, String> = emptyMap(),
    ) {
        // A missing or blank value splits to [""], which the filter drops, giving an empty list.
        val problems: List<String>
            get() = (values["problems"] ?: "").split(" | ")
                .map { it.trim() }.filter { it.isNotEmpty() }

        // A row that never reported (at = 0) is not stale; attention catches it through at == 0
        // instead. The window is 48 h = 172,800,000 ms.
        fun stale(now: Long): Boolean = at > 0L && now - at > STALE_MS

        /** Anything the eye should stop on: a gap, a problem, or old news. */
        fun attention(now: Long): Boolean = at == 0L || stale(now) || problems.isNotEmpty()
    }

    /**
     * Join the registry ([listed]: imo → name) with the latest statuses
     * ([statuses]: imo → status) and the group declarations ([groups]: imo →
     * group). Statuses with no registry row still show (name from the
     * status's own vessel name).
     */
    fun rows(
        listed: List<Pair<String, String>>,
        statuses: Map<String, ShipOffice.ShipStatus>,
        groups: Map<String, String>,
    ): List<Row> {
        // Registry order comes first, then status-only IMOs; distinct keeps the first occurrence,
        // and blank IMOs are dropped.
        val imos = (listed.map { it.first } + statuses.keys)
            .distinct().filter { it.isNotBlank() }
        return imos.map { imo ->
            val s = statuses[imo]
            // With a duplicated IMO in the registry, the first entry's name wins.
            val reg = listed.firstOrNull { it.first == imo }
            Row(
                imo = imo,
                name = reg?.second?.takeIf { it.isNotBlank() }
                    ?: s?.vessel?.takeIf { it.isNotBlank() } ?: "Vessel",
                group = groups[imo].orEmpty().trim(),
                at = s?.at ?: 0L,
                values = s?.values ?: emptyMap(),
            )
        }
    }

    /**
     * Groups in display order: named groups alphabetically, [UNGROUPED]
     * last. Rows within a group: attention (gaps/problems/stale) first,
     * then by name — the eye lands on what is wrong before scanning for
     * the quiet ones.
     */
    fun grouped(rows: List<Row>, now: Long): List<Pair<String, List<Row>>> {
        val by = rows.groupBy { it.group.ifBlank { UNGROUPED } }
        return by.toList()
            .sortedWith(
                compareBy<Pair<String, List<Row>>> { it.first == UNGROUPED }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.first }
            )
            .map { (g, list) ->
                g to list.sortedWith(
                    compareBy<Row> { !it.attention(now) }
                        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                )
            }
    }

    fun encode(rows: List<Row>): String =
        json.encodeToString(ListSerializer(Row.serializer()), rows)

    /**
     * Malformed text yields an empty board rather than an exception.
     */
    fun decode(text: String): List<Row> = runCatching {
        json.decodeFromString(ListSerializer(Row.serializer()), text)
    }.getOrDefault(emptyList())

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
}
