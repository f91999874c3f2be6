package com.dalrerio.mail.core.sanctions

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Arrival "already seen" ledger — which mails a run need not screen again.
 *
 * Each key maps to the depth and list version it was last screened at. FULL supersedes
 * HEADERS for the same list version; a new list version or deeper coverage needs a fresh pass.
 *
 * Persisted as a JSON blob through the [load] / [save] seams.
 */
class ArrivalSeen(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true }
    // Insertion order serves as age. done() re-inserts a key at the end, so the first key is
    // always the least recently screened.
    private val seen = LinkedHashMap<String, String>()

    @Serializable private data class Snapshot(val seen: Map<String, String> = emptyMap())

    init {
        try {
            load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()) }?.let { seen.putAll(it.seen) }
        } catch (_: Throwable) { /* corrupt → start fresh: re-screening beats a crash */ }
    }

    // For example, FULL at list version "v3" is stored as "FULL@v3". Stored strings are compared
    // whole, so depth and version must both match.
    private fun mark(depth: ArrivalScreening.Depth, listVersion: String) = "${depth}@$listVersion"

    @Synchronized
    fun needs(key: String, listVersion: String, depth: ArrivalScreening.Depth): Boolean {
        // NONE has nothing to screen and a blank key cannot be tracked, so neither is ever queued.
        if (depth == ArrivalScreening.Depth.NONE || key.isBlank()) return false
        return when (seen[key]) {
            null -> true
            mark(depth, listVersion) -> false
            // A FULL pass already ran for this list version — stronger coverage satisfies
            // any weaker request.
            mark(ArrivalScreening.Depth.FULL, listVersion) -> false
            else -> true // a NEW list version or deeper coverage → one fresh pass
        }
    }

    @Synchronized
    fun done(key: String, listVersion: String, depth: ArrivalScreening.Depth) {
        // remove+put = at most one entry per key, with the latest state moved to the end.
        seen.remove(key); seen[key] = mark(depth, listVersion)
        // Bounded at 5000 entries; drop the OLDEST.
        while (seen.size > 5000) seen.remove(seen.keys.iterator().next())
        // A failed save is ignored. The in-memory ledger stays updated and the next done() writes
        // it again.
        try { save(json.encodeToString(Snapshot(seen)).encodeToByteArray()) } catch (_: Throwable) {}
    }

    @Synchronized fun size(): Int = seen.size
}
