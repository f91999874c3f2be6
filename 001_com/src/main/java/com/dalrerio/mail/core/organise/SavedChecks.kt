package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Saved checks, keyed by id and kept as a single JSON document.
 *
 * Failures to load or save are swallowed, so a broken store only loses history.
 */
class SavedChecks(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val byId = LinkedHashMap<String, SavedCheck>()

    init {
        // A missing, unreadable or failing load leaves the store empty instead of failing
        // construction.
        runCatching { load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()) } }
            .getOrNull()?.checks?.forEach { byId[it.id] = it }
    }

    @Synchronized
    fun all(kind: SavedCheck.Kind? = null): List<SavedCheck> =
        byId.values
            .filter { kind == null || it.kind == kind }
            .sortedByDescending { it.at }

    /** Every check whose ref is `ref`; none for a blank ref. */
    @Synchronized
    fun of(ref: String): List<SavedCheck> =
        if (ref.isBlank()) emptyList() else all().filter { it.ref == ref }

    @Synchronized
    fun add(c: SavedCheck, now: Long = System.currentTimeMillis()): SavedCheck {
        if (c.text.isBlank()) throw IllegalArgumentException("Nothing to keep.")
        // A blank id gets a fresh UUID, an at of 0 takes now, and the title is trimmed and cut to
        // 120 chars, falling back to the kind's label when empty.
        val s = c.copy(
            id = c.id.ifBlank { UUID.randomUUID().toString() },
            at = if (c.at != 0L) c.at else now,
            title = c.title.trim().take(120).ifEmpty { c.kind.label },
        )
        // An existing check with the same id is replaced.
        byId[s.id] = s
        // Keep at most 200 checks, dropping the oldest first.
        while (byId.size > 200) byId.remove(all().last().id)
        flush()
        return s
    }

    @Synchronized
    fun remove(id: String) {
        if (byId.remove(id) != null) flush()
    }

    /** Puts a check back as it is, e.g. after a removal. */
    @Synchronized
    fun restore(c: SavedCheck) {
        // Keeps the check's own id, at and title as given.
        byId[c.id] = c
        flush()
    }

    private fun flush() = runCatching {
        save(json.encodeToString(Snapshot.serializer(), Snapshot(byId.values.toList())).encodeToByteArray())
    }

    @Serializable
    private data class Snapshot(val checks: List<SavedCheck> = emptyList())
}
