package com.dalrerio.mail.core.organise

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps the laytime clocks: what was agreed (allowance, rate), when the NOR
 * went in, when loading / discharge completed and every period that stopped
 * the clock. The whole set is persisted as one JSON snapshot through [load]
 * and [save].
 */
class LaytimeStore(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val byId = mutableMapOf<String, LaytimeClock>()

    @Serializable
    private data class Snapshot(val clocks: List<LaytimeClock> = emptyList())

    init {
        // An unreadable or malformed snapshot leaves the store empty instead of failing
        // construction. The next save then overwrites it.
        runCatching {
            load()?.let { bytes ->
                json.decodeFromString<Snapshot>(bytes.decodeToString())
                    .clocks.forEach { byId[it.id] = it }
            }
        }
    }

    @Synchronized
    fun all(): List<LaytimeClock> = byId.values.sortedByDescending { it.norTendered }

    @Synchronized
    fun of(fileId: String): List<LaytimeClock> = all().filter { it.fileId == fileId }

    @Synchronized
    fun get(id: String): LaytimeClock? = byId[id]

    /** Upsert; validates the clock and normalises its stoppages. */
    @Synchronized
    fun save(c: LaytimeClock): LaytimeClock {
        require(c.port.isNotBlank()) { "Enter the port." }
        require(c.allowedHours > 0) { "Enter the laytime allowed." }
        require(c.demurragePerDay >= 0) { "Enter the demurrage rate." }
        // A null completion means the clock is still running.
        c.completed?.let { require(it > c.norTendered) { "Completion must be after the NOR." } }
        // Spans with end <= start are dropped, the rest sorted by start and exact start+end
        // repeats removed. Overlapping spans are kept, so [1,5], [1,5], [3,8], [9,9] becomes
        // [1,5], [3,8].
        val fixed = c.copy(
            id = c.id.ifBlank { UUID.randomUUID().toString() },
            stoppages = c.stoppages.filter { it.end > it.start }
                .sortedBy { it.start }
                .distinctBy { it.start to it.end },
            created = if (c.created == 0L) System.currentTimeMillis() else c.created,
        )
        byId[fixed.id] = fixed
        flush()
        return fixed
    }

    /**
     * Adds the not-yet-held spans (identity = start+end) and returns how many
     * were new.
     */
    @Synchronized
    fun addStoppages(id: String, spans: List<LaytimeClock.Span>): Int {
        val c = byId[id] ?: return 0
        val fresh = spans.filter { s -> c.stoppages.none { it.start == s.start && it.end == s.end } }
        if (fresh.isNotEmpty()) save(c.copy(stoppages = c.stoppages + fresh))
        return fresh.size
    }

    /** Removes one recorded stoppage; returns false if the clock or the span is not held. */
    @Synchronized
    fun removeStoppage(id: String, span: LaytimeClock.Span): Boolean {
        val c = byId[id] ?: return false
        val left = c.stoppages.filterNot { it.start == span.start && it.end == span.end }
        if (left.size == c.stoppages.size) return false
        save(c.copy(stoppages = left))
        return true
    }

    @Synchronized
    fun delete(id: String) {
        byId.remove(id)
        flush()
    }

    private fun flush() {
        // The ByteArray argument means this calls the constructor's save callback, not
        // save(LaytimeClock). Every change rewrites the whole set.
        save(json.encodeToString(Snapshot(byId.values.toList())).encodeToByteArray())
    }
}
