/*
 * Keeps notes in memory keyed by id. The store is filled once at construction from the injected
 * load lambda. After each save or delete, every note is written back through the save lambda as
 * one JSON snapshot. Listing and search return pinned notes first, then the most recently updated.
 * Every public method synchronizes on the store instance.
 */
package com.dalrerio.mail.core.notes

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID
import kotlin.jvm.Synchronized

/**
 * Local notes store.
 *
 * Persistence is injected as load/save lambdas; notes are kept as a
 * JSON snapshot.
 */
class NoteStore(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val byId = LinkedHashMap<String, Note>()

    init {
        // If load throws or the JSON cannot be decoded, the store starts empty rather than
        // failing. If stored ids repeat, the last one wins.
        runCatching { load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()) } }
            .getOrNull()?.notes?.forEach { byId[it.id] = it }
    }

    @Synchronized
    fun all(): List<Note> = byId.values.sortedWith(
        compareByDescending<Note> { it.pinned }.thenByDescending { it.updatedAt }
    )

    @Synchronized
    fun get(id: String): Note? = byId[id]

    // An empty messageId returns nothing, so it never matches notes whose aboutMessageId is empty.
    @Synchronized
    fun about(messageId: String): List<Note> =
        if (messageId.isEmpty()) emptyList()
        else byId.values.filter { it.aboutMessageId == messageId }

    /** Create-or-update; returns the stored note. */
    @Synchronized
    fun save(n: Note): Note {
        val now = System.currentTimeMillis()
        // A blank id gets a fresh UUID, and created 0 counts as unset. So a new note gets created
        // equal to updatedAt, and an existing id is replaced whole.
        val stored = n.copy(
            id = n.id.ifBlank { UUID.randomUUID().toString() },
            created = if (n.created == 0L) now else n.created,
            updatedAt = now,
        )
        byId[stored.id] = stored
        flush()
        return stored
    }

    @Synchronized
    fun delete(id: String) {
        byId.remove(id)
        flush()
    }

    /** Case-insensitive search over the note text; every word must appear. */
    @Synchronized
    fun search(text: String): List<Note> {
        // For " a b", split gives "", "a" and "b", and the filter drops the empty string. With no
        // terms, every note matches.
        val terms = text.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return all().filter { note ->
            terms.all { t -> note.text.lowercase().contains(t) }
        }
    }

    @Synchronized
    fun flush() = save(json.encodeToString(Snapshot(byId.values.toList())).encodeToByteArray())

    @Serializable
    private data class Snapshot(val notes: List<Note> = emptyList())

    companion object {
        /** Colour swatches: hex value to display name. */
        val COLOURS = listOf(
            "#FFF3B0" to "Yellow",
            "#D4F4DD" to "Green",
            "#D6E8FF" to "Blue",
            "#FFD9D9" to "Pink",
            "#EADCF8" to "Purple",
            "#EEEEEE" to "Grey",
        )
    }
}
