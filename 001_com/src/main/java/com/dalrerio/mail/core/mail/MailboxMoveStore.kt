package com.dalrerio.mail.core.mail

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Persists mailbox move resume state, keyed per (source, destination) mailbox
 * pair. Storage is an injected load/save callback.
 */
class MailboxMoveStore(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    // Unknown fields in a stored snapshot are skipped, and fields left at their default are not
    // written.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val moves = LinkedHashMap<String, MailboxMove.Progress>()

    @Serializable
    private data class Snapshot(val moves: List<MailboxMove.Progress> = emptyList())

    // Snapshot entries with the same case-insensitive pair overwrite each other, and the last one
    // read wins.
    init {
        // A missing or unreadable snapshot starts with no moves.
        runCatching { load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()) } }
            .getOrNull()?.moves?.forEach { moves[key(it.from, it.to)] = it }
    }

    // Case-insensitive "from>to" key.
    private fun key(from: String, to: String) =
        "${from.lowercase()}>${to.lowercase()}"

    @Synchronized fun all(): List<MailboxMove.Progress> =
        moves.values.sortedByDescending { it.started }

    @Synchronized fun get(from: String, to: String): MailboxMove.Progress? = moves[key(from, to)]

    /** Upsert, then persist. */
    @Synchronized fun put(p: MailboxMove.Progress) {
        // Pairs that differ only in case share one entry, so this replaces it.
        moves[key(p.from, p.to)] = p
        flush()
    }

    @Synchronized fun remove(from: String, to: String) {
        moves.remove(key(from, to)); flush()
    }

    private fun flush() {
        // Rewrites the whole snapshot on every call. If save throws, the map is already changed
        // and the exception reaches the caller.
        save(json.encodeToString(Snapshot.serializer(), Snapshot(moves.values.toList())).encodeToByteArray())
    }
}
