package com.dalrerio.mail.core.records

/**
 * Years each register is kept, what may be thrown away, and under which
 * rules.
 *
 * Retention defaults to the register's own and an organisation may keep a
 * disposable register for between 1 and 50 years. Policy is itself recorded
 * in the chain, so a change of retention is hard to make quietly. Kept
 * registers never age out; everything else is judged from its own
 * register's policy.
 *
 * Disposal never rewrites the chain. Entries are marked disposed in later
 * entries and the append-only record is preserved; disposed rows are only
 * hidden from view.
 */
class Retention(
    private val chain: RecordChain,
    /** Records an investigation or a hold still needs. */
    private val holds: () -> Set<String> = { emptySet() },
) {

    // The latest RET entry for the register wins. If there is none, or its years value isn't a
    // number, the register's default applies.
    fun years(code: String): Int =
        chain.register("RET").lastOrNull { it.data["register"] == code }
            ?.data?.get("years")?.toIntOrNull()
            ?: Registers.info(code).defaultYears

    /** Set how long a register is kept. Permanent registers can't be changed. */
    fun setYears(code: String, years: Int, by: String) {
        require(Registers.info(code).disposable) { "This register is kept for good" }
        require(years in 1..50) { "Keep records between 1 and 50 years" }
        chain.append("RET", by, mapOf("register" to code, "years" to "$years"))
    }

    /** Ids already thrown away, from the disposal register. */
    fun disposed(): Set<String> = chain.register("DSP")
        .flatMapTo(HashSet()) { it.data["ids"].orEmpty().split('\n').filter { s -> s.isNotBlank() } }

    /** Whether an entry's id or any of its values matches a hold key. */
    fun isHeld(e: RecordEntry, keys: Set<String> = holds()): Boolean =
        keys.any { k -> k.isNotBlank() &&
            (e.id.equals(k, true) || e.data.values.any { it.contains(k, true) }) }

    /** Entries past their retention that are not held. */
    fun due(now: Long): List<RecordEntry> {
        val gone = disposed()
        val keys = holds()
        // Takes the newest timestamp per id across every register, including kept ones.
        val lastTouch = chain.all().groupBy { it.id }.mapValues { it.value.maxOf { e -> e.at } }
        return chain.all()
            .asSequence()
            .filter { Registers.info(it.register).disposable && it.id !in gone }
            .distinctBy { it.id }
            .filter { e ->
                val last = lastTouch[e.id] ?: e.at
                // An id is kept until its latest entry in any register is older than the retention
                // of the first entry listed for it, so any later activity restarts the clock. With
                // 7 years, that is 7 × YEAR = 220,752,000,000 ms.
                last + years(e.register) * YEAR < now
            }
            .filterNot { isHeld(it, keys) }
            .sortedBy { it.at }
            .toList()
    }

    /**
     * Dispose of due entries, approved by a second person. Returns the
     * disposal entry — itself part of the record of how records were kept.
     */
    fun dispose(ids: List<String>, requestedBy: String, approvedBy: String,
                request: String, now: Long): RecordEntry {
        require(ids.isNotEmpty()) { "Nothing to dispose of" }
        // Compared ignoring case, so one person can't approve their own request under a
        // differently cased name.
        require(!requestedBy.equals(approvedBy, true)) { "A second person must approve a disposal" }
        // Checked against the current due list, so a hold placed since the request blocks the
        // whole disposal.
        val due = due(now).mapTo(HashSet()) { it.id }
        val notDue = ids.filterNot { it in due }
        require(notDue.isEmpty()) { "Not due, or under legal hold: ${notDue.take(5).joinToString()}" }
        return chain.append("DSP", requestedBy, mapOf(
            "ids" to ids.joinToString("\n"),
            "count" to "${ids.size}",
            "approvedBy" to approvedBy,
            "request" to request,
        ))
    }

    /** Entries a register call should show — everything not disposed of. */
    fun visible(entries: List<RecordEntry>): List<RecordEntry> {
        val gone = disposed()
        return entries.filterNot { it.id in gone }
    }

    companion object {
        /**
         * A fixed 365-day year that ignores leap days: 31,536,000,000 ms.
         */
        const val YEAR = 365L * 24 * 60 * 60 * 1000
    }
}
