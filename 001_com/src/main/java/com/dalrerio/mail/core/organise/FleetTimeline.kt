package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.ai.SofEvents
import java.time.LocalDate
import java.time.ZoneId

/**
 * Per-vessel history **swimlanes**: each vessel's sequence of events,
 * newest first, grouped by shipping line ([FileEntry.group]).
 */
object FleetTimeline {

    enum class Kind(val label: String) {
        NOON("Noon report"), SOF("SOF"), LAYTIME("Laytime"), ETA("ETA"), MAIL("Mail")
    }

    /** @param at event timestamp (epoch ms). */
    data class Item(val vessel: String, val at: Long, val kind: Kind, val text: String, val ref: String = "", val fileId: String = "")

    /** One vessel's swimlane, newest event first. */
    data class Lane(val vessel: String, val fileId: String?, val group: String, val items: List<Item>) {
        /**
         * Zero when perLane is 0, which sorts such lanes last. A negative perLane makes take
         * throw.
         */
        val latest: Long get() = items.firstOrNull()?.at ?: 0L
    }

    /**
     * Group raw events into vessel lanes. Events carrying an [Item.fileId]
     * resolve to that file; otherwise the file is looked up by vessel name.
     * Unresolved events are keyed by [Fleet.key] of the vessel name, and
     * dropped when that key is empty.
     *
     * @param since keep only events at or after this epoch ms.
     * @param perLane cap each lane's newest events.
     */
    fun lanes(items: List<Item>, files: List<FileEntry>, since: Long = 0, perLane: Int = 30): List<Lane> {
        // With duplicate file ids, the last entry wins.
        val byId = files.associateBy { it.id }
        return items
            .asSequence()
            .filter { it.at >= since && it.at > 0 }
            .mapNotNull { item -> laneOf(item, files, byId) }
            .groupBy { it.first }                                   // key = file id, else vessel key
            .map { (key, row) ->
                val file = row.first().second
                // Unresolved lanes take their name from the first event in input order, not the
                // newest.
                val name = file?.name ?: row.first().third.vessel.trim()
                Lane(
                    vessel = name,
                    fileId = file?.id,
                    group = file?.group.orEmpty(),
                    items = row.map { it.third }.sortedByDescending { it.at }.take(perLane)
                )
            }
            .sortedByDescending { it.latest }     // newest activity first
    }

    /** (laneKey, file?, item) — key is the file id when resolved, else the vessel key. */
    private fun laneOf(item: Item, files: List<FileEntry>, byId: Map<String, FileEntry>): Triple<String, FileEntry?, Item>? {
        val fid = item.fileId
        // A blank fileId, or one not found in files, falls back to a lookup by vessel name.
        val byRef = if (fid.isNotBlank()) byId[fid] else null
        val file = byRef ?: Fleet.fileFor(item.vessel, files)
        // The non-local return drops the event when no file matches and the vessel key is empty.
        // File ids and vessel keys share one grouping namespace.
        val key = file?.id ?: Fleet.key(item.vessel).ifEmpty { return null }
        return Triple(key, file, item)
    }

    /** The lanes' non-blank line groups, distinct and sorted. */
    fun groups(lanes: List<Lane>): List<String> =
        lanes.map { it.group }.filter { it.isNotBlank() }.distinct().sorted()

    /**
     * Noon-report timestamp: anchors [date] at 12:00 via [SofEvents.parse],
     * falling back to [fallback] when the date is blank or cannot be parsed.
     */
    fun noonAt(date: String, fallback: Long, zone: ZoneId, today: LocalDate = LocalDate.now(zone)): Long {
        if (date.isBlank()) return fallback
        // Both a parse exception and an empty result yield fallback.
        return runCatching { SofEvents.parse("$date 12:00 Noon report", zone, today).firstOrNull()?.start }
            .getOrNull() ?: fallback
    }
}
