package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A dated, rolling record of events, persisted so a monthly report can be
 * built across restarts. Events are kept [KEEP_MS] (400 days, a little over
 * a year). `load`/`save` take the serialised bytes.
 */
class ProtectionLog(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    @Serializable
    data class Event(val kind: String, val at: Long)

    @Serializable
    private data class Snapshot(val events: List<Event> = emptyList())

    private val json = Json { ignoreUnknownKeys = true }
    // Missing, unreadable or undecodable saved data yields an empty log instead of failing
    // construction.
    private val events: MutableList<Event> =
        runCatching { load()?.let { json.decodeFromString(Snapshot.serializer(), it.decodeToString()) } }
            .getOrNull()?.events?.toMutableList() ?: mutableListOf()

    @Synchronized
    fun add(kind: MonthlyReport.Kind, at: Long = System.currentTimeMillis()) {
        val cutoff = at - KEEP_MS
        // Pruning is measured from the new event's time and runs only here, so stale events stay
        // until the next add.
        events.removeAll { it.at < cutoff }
        events.add(Event(kind.name, at))
        save(json.encodeToString(Snapshot.serializer(), Snapshot(events.toList())).encodeToByteArray())
    }

    /** All retained events. */
    @Synchronized
    fun all(): List<Event> = events.toList()

    companion object {
        // 400 × 86,400,000 = 34,560,000,000 ms, which needs Long arithmetic.
        private const val KEEP_MS = 400L * 24 * 60 * 60 * 1000
    }
}
