package com.dalrerio.mail.core.sanctions

import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry

/**
 * Watched parties and screenings, kept as records on the chain. Every watch,
 * removal, screening and decision is a record of its own.
 *
 * Screens against the index it is given; [listsLine] describes the lists used
 * and is written into every screening record.
 */
class ScreeningRecord(
    private val chain: RecordChain,
    private val index: ListIndex,
    private val listsLine: () -> String
) {
    companion object {
        const val WL = "WL"
        const val SC = "SC"
    }

    /** All watched parties, current as amended. */
    fun watchlist(): List<Watched> =
        chain.current(WL).values
            .filter { it.data["status"] != "removed" }
            .map { it.watched() }

    /**
     * Watch a party. A name, an IMO number, or a domain is needed.
     */
    fun watch(
        name: String,
        by: String,
        type: PartyType = PartyType.UNKNOWN,
        imo: String = "",
        domain: String = "",
        note: String = ""
    ): Watched {
        require(name.isNotBlank() || imo.isNotBlank() || domain.isNotBlank()) {
            "Give a name, an IMO number or a domain"
        }
        return chain.append(
            WL, by,
            mapOf(
                "name" to name.clean(),
                "type" to type.name,
                "imo" to imo.trim(),
                "domain" to domain.trim().lowercase(),
                "note" to note.clean()
            )
        ).watched()
    }

    /** Remove from the watchlist. Amended with status=removed, never deleted. */
    fun unwatch(id: String, by: String) {
        // An unknown id is ignored here, while decide throws.
        val e = chain.current(WL)[id] ?: return
        // The old entry's "amends" key is not copied into the new data, and every other field
        // carries over, with only status added.
        chain.amend(e, by, e.data - "amends" + ("status" to "removed"))
    }

    /**
     * Clear a specific list match against this party: a different entity with
     * the same name, decided by someone, recorded. Scoped to one list key so a
     * clearance of one hit never clears another.
     */
    fun clear(id: String, listedKey: String, reason: String, by: String) {
        require(reason.isNotBlank()) { "Say why this is a different party" }
        val e = chain.current(WL)[id] ?: return
        // The key is "cleared." plus the list key, so each clearance sits beside the others. The
        // watched() function strips the prefix again.
        chain.amend(e, by, e.data - "amends" + ("cleared.$listedKey" to reason.clean()))
    }

    /** Screen the given parties and record the screening. */
    fun screen(parties: List<Party>, what: String, context: String, by: String):
            Pair<RecordEntry, List<Hit>> {
        // Hits from all parties are merged before counting, so "hits" is the count after merging.
        val hits = Matcher.mergeByImo(parties.flatMap { Matcher.screen(it, index) })
        // "result" names at most 20 hits, while "hits" keeps the full count.
        val e = chain.append(
            SC, by,
            mapOf(
                "what" to what.clean(),
                "context" to context.clean(),
                "lists" to listsLine(),
                "hits" to hits.size.toString(),
                "result" to hits.take(20).joinToString("; ") { h ->
                    "${h.party.name} → ${h.listed.name} (${h.sources}, ${h.strength.name.lowercase()})"
                }.ifEmpty { "No matches" }
            )
        )
        return e to hits
    }

    /**
     * Re-screen the whole watchlist. Returns the NEW hits — matches a party did
     * not have at its last screening and that were not cleared.
     */
    fun rescreen(by: String): List<Pair<Watched, Hit>> {
        val found = mutableListOf<Pair<Watched, Hit>>()
        val current = chain.current(WL).values.filter { it.data["status"] != "removed" }
        for (e in current) {
            val w = e.watched()
            val hits = Matcher.screen(w.party, index)
            val keys = hits.map { it.listed.key }
            // A hit is new only if its list key was not in the stored hits and has no clearance.
            // Clearing one key leaves other keys reported.
            hits.filter { it.listed.key !in w.hits && it.listed.key !in w.cleared.keys }
                .forEach { found += w to it }
            // Record the latest screening state on the entity itself.
            if (keys.toSet() != w.hits.toSet()) {
                // Sets are compared, so a change in order or a duplicate key alone writes no
                // amendment; an unchanged rescreen leaves the party's record as it was.
                chain.amend(e, by, e.data - "amends" + ("hits" to keys.joinToString(",")))
            }
        }
        // One screening record for the sweep, whether or not it found anything.
        if (current.isNotEmpty()) {
            // This runs only if at least one party is watched.
            chain.append(
                SC, by,
                mapOf(
                    "what" to "Watchlist (${current.size})",
                    "context" to "List update",
                    "lists" to listsLine(),
                    "hits" to found.size.toString(),
                    "result" to found.take(20).joinToString("; ") { (w, h) ->
                        "${w.name} → ${h.listed.name} (${h.listed.source.label})"
                    }.ifEmpty { "No new matches" }
                )
            )
        }
        return found
    }

    /** Record what was done about a screening. Amends the screening record. */
    fun decide(screeningId: String, decision: String, by: String) {
        require(decision.isNotBlank()) { "Write the decision" }
        val e = chain.current(SC)[screeningId]
            ?: throw IllegalArgumentException("No screening $screeningId")
        chain.amend(e, by, e.data - "amends" + ("decision" to decision.clean()))
    }

    fun screenings(): List<RecordEntry> = chain.current(SC).values.sortedByDescending { it.seq }

    /**
     * A missing or unrecognised type reads as UNKNOWN, and a missing "hits" reads as an empty
     * list.
     */
    private fun RecordEntry.watched() = Watched(
        id = id,
        name = data["name"] ?: "",
        type = runCatching { PartyType.valueOf(data["type"] ?: "") }.getOrDefault(PartyType.UNKNOWN),
        imo = data["imo"] ?: "",
        domain = data["domain"] ?: "",
        note = data["note"] ?: "",
        hits = (data["hits"] ?: "").split(',').filter { it.isNotEmpty() },
        cleared = data.filterKeys { it.startsWith("cleared.") }
            .mapKeys { it.key.removePrefix("cleared.") }
    )

    /**
     * For example, "a\r\n\tb " becomes "a b". This keeps each field to one line of at most 500
     * characters.
     */
    private fun String.clean() =
        replace(Regex("[\\t\\r\\n]+"), " ").trim().take(500)
}
