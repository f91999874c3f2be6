package com.dalrerio.mail.core.organise

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The "Waiting to add" pile of intake items, with the intake settings and the sources
 * already offered and closed, so no source is offered twice. Kept as one JSON snapshot.
 */
class IntakeQueue(
    private val load: () -> ByteArray?,
    private val save: (ByteArray) -> Unit,
) {
    enum class Outcome { ADDED, SKIPPED }

    @Serializable
    private data class Snapshot(
        val settings: IntakeSettings = IntakeSettings(),
        val waiting: List<IntakeItem> = emptyList(),
        // Key of each closed item to its outcome.
        val closed: Map<String, Outcome> = emptyMap(),
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private var snap: Snapshot =
        runCatching { load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()) } }.getOrNull() ?: Snapshot()

    var settings: IntakeSettings
        @Synchronized get() = snap.settings
        @Synchronized set(v) { snap = snap.copy(settings = v); flush() }

    /** Items waiting to be added, newest first. */
    @Synchronized fun waiting(): List<IntakeItem> = snap.waiting.sortedByDescending { it.date }

    /** Whether this source was already offered for this kind, waiting or closed. */
    @Synchronized fun known(kind: IntakeKind, source: String): Boolean {
        val k = Intake.key(kind, source)
        return k in snap.closed || snap.waiting.any { it.key == k }
    }

    /** Adds [item] with a fresh id and time; false when its source is already known. */
    @Synchronized fun offer(item: IntakeItem): Boolean {
        if (known(item.kind, item.source)) return false
        snap = snap.copy(waiting = snap.waiting + item.copy(id = UUID.randomUUID().toString(), at = System.currentTimeMillis()))
        flush()
        return true
    }

    /** Takes the item off the pile, remembering its source as done. */
    @Synchronized fun close(id: String, outcome: Outcome) {
        val item = snap.waiting.firstOrNull { it.id == id } ?: return
        snap = snap.copy(waiting = snap.waiting - item, closed = snap.closed + (item.key to outcome))
        flush()
    }

    /** Closes the source for [kind] as added elsewhere, whether or not it was waiting. */
    @Synchronized fun closeSource(kind: IntakeKind, source: String) {
        val k = Intake.key(kind, source)
        snap = snap.copy(waiting = snap.waiting.filter { it.key != k }, closed = snap.closed + (k to Outcome.ADDED))
        flush()
    }

    private fun flush() = save(json.encodeToString(Snapshot.serializer(), snap).encodeToByteArray())
}
