package com.dalrerio.mail.core.organise

/**
 * Matching a vessel name to the vessel file it belongs to, from plain strings.
 */
object Fleet {

    /** Type prefixes (MV, M/T, SS, LNG/C, ...) that may precede a vessel's name. */
    private val PREFIX =
        Regex("(?i)^(?:m/?v|m/?t|m/?s|mv\\.|mt\\.|ss|lng/c|lpg/c)\\.?\\s+")

    /** The lookup key: lowercased, prefix stripped, punctuation gone, words kept. */
    fun key(name: String): String =
        name.trim()
            .replace(PREFIX, "")
            .replace(Regex("[^A-Za-z0-9]+"), " ")
            .trim()
            .lowercase()

    /**
     * The VESSEL file matching `vessel`. Matches by current name, then by any
     * former name. Null if the key is empty or no file matches.
     */
    fun fileFor(vessel: String, files: List<FileEntry>): FileEntry? {
        // For example, "M/V Sea-Star." gives the key "sea star".
        val k = key(vessel)
        // A name of only punctuation or spaces has an empty key and matches no file.
        if (k.isEmpty()) return null
        val vessels = files.filter { it.kind == FileEntry.Kind.VESSEL }
        // A current-name match wins over a former-name match; ties go to the first file in list
        // order.
        return vessels.firstOrNull { key(it.name) == k }
            ?: vessels.firstOrNull { f -> f.formerNames.any { key(it) == k } }
    }

    /**
     * The names with a non-empty key, one per key, sorted by key.
     */
    fun vessels(names: List<String>): List<String> {
        fun clean(n: String) = key(n)
        // Of names sharing a key, the first in input order is kept.
        return names.filter { clean(it).isNotEmpty() }
            .distinctBy { clean(it) }
            .sortedBy { clean(it) }
    }

    /**
     * True when `vessel` is blank or `name` and `vessel` share the same key.
     */
    fun matches(name: String, vessel: String): Boolean =
        vessel.isBlank() || key(name) == key(vessel)
}
