/*
 * Builds a readable evidence report from the record chain. select narrows the retention-visible
 * entries by reference, vessel, department, time range and register. build renders that selection
 * as header, index, entry and integrity sections. The pack fingerprint is a SHA-256 over the
 * selected entries' own hashes in selection order. build checks the chain before appending its own
 * EV entry, and EV and AUL entries are never selected, so a pack never lists itself or earlier
 * packs.
 */
package com.dalrerio.mail.core.records

import com.dalrerio.mail.core.text.Words
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * The evidence pack builder.
 *
 * A pack is a filtered, indexed, fingerprinted slice of the record chain,
 * with a plain-language integrity report about that chain included in the
 * same document.
 *
 * Disposed entries are left out under the retention rules.
 *
 * Building a pack is itself appended to the chain as an EV entry.
 */
class EvidencePack(
    private val chain: RecordChain,
    private val retention: Retention,
) {

    /**
     * A blank string or an empty register set turns that criterion off; from and to are both
     * inclusive, so an entry stamped exactly at to is kept.
     */
    data class Filter(
        val ref: String = "",
        val vessel: String = "",
        val department: String = "",
        /** Inclusive UTC epoch ranges; 0 / MAX mean open-ended. */
        val from: Long = 0L,
        val to: Long = Long.MAX_VALUE,
        val registers: Set<String> = emptySet(),
    ) {
        /**
         * An open lower bound prints "the start" and an open upper bound prints "today"; with no
         * criteria set, the result is "all records".
         */
        fun describe(f: SimpleDateFormat): String {
            val parts = listOfNotNull(
                if (ref.isNotBlank()) "reference $ref" else null,
                if (vessel.isNotBlank()) "vessel $vessel" else null,
                if (department.isNotBlank()) "department $department" else null,
                if (from > 0 || to < Long.MAX_VALUE)
                    "from ${if (from > 0) f.format(Date(from)) else "the start"} " +
                        "to ${if (to < Long.MAX_VALUE) f.format(Date(to)) else "today"}"
                else null,
                if (registers.isNotEmpty()) "registers ${registers.sorted().joinToString()}" else null,
            )
            return if (parts.isEmpty()) "all records" else parts.joinToString(", ")
        }
    }

    /**
     * chainIntact mirrors the integrity check made before the EV entry was appended, and entries
     * is exactly the list that was fingerprinted.
     */
    data class Pack(
        val title: String,
        val lines: List<String>,
        val entries: List<RecordEntry>,
        val fingerprint: String,
        val chainIntact: Boolean,
    )

    /** Entries matching the filter; disposed ones and AUL / EV register entries are excluded. */
    fun select(f: Filter): List<RecordEntry> =
        retention.visible(chain.all()).filter { e ->
            e.register !in setOf("AUL", EV) &&
                (f.registers.isEmpty() || e.register in f.registers) &&
                e.at in f.from..f.to &&
                matches(e, f.ref) && matches(e, f.vessel) && matches(e, f.department)
        }

    /**
     * Everything attached to one document reference, across every register
     * it touched.
     */
    fun trail(ref: String): List<RecordEntry> =
        if (ref.isBlank()) emptyList() else select(Filter(ref = ref.trim()))

    /**
     * Both formatters are pinned to UTC so the output does not depend on the device's zone;
     * verification and fingerprinting run before chain.append, so the report describes the chain
     * as it stood before this pack was recorded.
     */
    fun build(f: Filter, title: String, by: String, now: Long): Pack {
        val fmt = SimpleDateFormat("d MMM yyyy HH:mm 'UTC'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val day = SimpleDateFormat("d MMM yyyy").apply { timeZone = TimeZone.getTimeZone("UTC") }

        val selected = select(f)
        val intact = chain.verify()
        // Reordering, adding or dropping any selected entry changes this value.
        val fingerprint = sha256(selected.joinToString("\n") { it.hash })

        val lines = mutableListOf<String>()
        lines += "# $title"
        lines += "Covers: ${f.describe(day)}"
        lines += "Made by $by on ${fmt.format(Date(now))}"
        lines += "Entries: ${selected.size}"
        lines += "Pack fingerprint (SHA-256): $fingerprint"
        lines += ""

        lines += "# Index"
        // groupBy keeps registers in first-seen order and rows in selection order, so first and
        // last are each register's first and last selected ids; one row reads "1 entry", two read
        // "2 entries".
        selected.groupBy { it.register }.forEach { (reg, rows) ->
            val info = Registers.info(reg)
            lines += "${info.name} ($reg): ${rows.size} entr${if (rows.size == 1) "y" else "ies"}, " +
                "${rows.first().id} to ${rows.last().id}"
        }
        if (selected.isEmpty()) lines += "Nothing matches."
        lines += ""

        lines += "# Entries"
        for (r in selected) {
            lines += "${r.id}  ${fmt.format(Date(r.at))}  by ${r.by}" +
                (if (r.data.containsKey("amends")) "  (amends entry ${r.data["amends"]})" else "")
            // amends is already shown on the header line, so it is skipped here.
            for ((k, v) in r.data.filterKeys { it != "amends" }) {
                // Newlines in values are flattened so each field stays on one line.
                lines += "    $k: ${v.replace('\n', ' ')}"
            }
        }
        lines += ""

        lines += "# Integrity report"
        // intact holds a ChainCheck result rather than a Boolean.
        lines += when (intact) {
            is ChainCheck.Intact ->
                "Record chain checked on ${fmt.format(Date(now))}: intact, " +
                    "${Words.n(intact.entries, "entry", "entries")}, ending at ${intact.head}."
            is ChainCheck.BrokenAt ->
                "Record chain checked on ${fmt.format(Date(now))}: BROKEN at entry ${intact.seq} " +
                    "(${intact.reason}). Entries after that point can't be relied on."
        }
        lines += "Each entry's fingerprint links it to the one before; changing any entry changes " +
            "every fingerprint after it."
        for (r in selected) lines += entryLine(r)
        lines += "The pack fingerprint above is the SHA-256 of these fingerprints in this order."
        lines += "Disposed records are left out under the retention rules; records under legal hold are never disposed."

        // The EV register is excluded by select, so this entry never shows up in a later pack.
        chain.append(EV, by, mapOf(
            "title" to title,
            "covers" to f.describe(day),
            "entries" to selected.size.toString(),
            "fingerprint" to fingerprint,
            "chain" to if (intact is ChainCheck.Intact) "intact" else "broken",
        ))

        return Pack(title, lines, selected, fingerprint, intact is ChainCheck.Intact)
    }

    companion object {
        /** Pack generations are themselves audit events. */
        const val EV = "EV"

        /**
         * Digests the string's UTF-8 bytes and renders each byte as two lowercase hex digits,
         * giving 64 characters.
         */
        fun sha256(s: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = md.digest(s.toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * The trimmed key must equal the entry id or occur in any data value, ignoring case, so vessel
     * and department are matched against every field rather than a dedicated one.
     */
    private fun matches(e: RecordEntry, key: String): Boolean {
        if (key.isBlank()) return true
        val needle = key.trim()
        return e.id.equals(needle, ignoreCase = true) ||
            e.data.values.any { it.contains(needle, ignoreCase = true) }
    }

    /**
     * Pairs id and sequence with the chain hash that feeds the pack fingerprint.
     */
    private fun entryLine(r: RecordEntry): String = "${r.id} (seq ${r.seq}): ${r.hash}"
}
