package com.dalrerio.mail.core.sanctions

import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry
import com.dalrerio.mail.core.records.SimplePdf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Case management for sanctions matches.
 *
 * A case is opened from a screening record, gets notes, can be escalated, and is
 * finally decided: cleared, blocked or closed. Every step is a record in the
 * chain; a case as shown is every record with its id folded together, newest
 * data winning.
 */
class SanctionsCases(private val chain: RecordChain) {

    enum class Status(val label: String, val closed: Boolean) {
        OPEN("Open", false),
        ESCALATED("Escalated", false),
        CLEARED("Cleared: a different party", true),
        BLOCKED("Blocked: do not deal", true),
        CLOSED("Closed", true),
    }

    /** One case, as the folded view of its records. [id] is the record id. */
    data class Case(
        val id: String,
        val openedAt: Long,
        val openedBy: String,
        val screeningId: String,
        val party: String,
        val found: String,
        val listedKey: String,
        val listedName: String,
        val source: String,
        val strength: String,
        val score: Int,
        val why: String,
        val where: String,
        val status: Status,
        /** Notes in the order written, each already "<date> <by>: text". */
        val notes: List<String>,
        val escalatedTo: String,
        val decidedBy: String,
        val decidedAt: Long,
        val reason: String,
        val updatedAt: Long,
    ) {
        val open: Boolean get() = !status.closed
        val title: String
            get() = "${party.ifBlank { found }} → $listedName ($source)"
    }

    /**
     * Open a case from a screening record. If this party is already open on this
     * list, the existing case is returned.
     */
    fun open(
        screeningId: String,
        hit: Hit,
        where: String,
        by: String,
    ): Case {
        // The name is preferred, then the IMO, then the domain. This value is both stored and used
        // for the duplicate check.
        val party = hit.party.name.ifBlank { hit.party.imo.ifBlank { hit.party.domain } }
        existing(party, hit.listed.key)?.let { return it }
        val case = chain.append(REGISTER, by, mapOf(
            "screening" to screeningId,
            "party" to clean(party),
            "found" to clean(hit.party.found),
            "listedKey" to hit.listed.key,
            "listedName" to clean(hit.listed.name),
            "source" to hit.listed.source.label,
            "strength" to hit.strength.name,
            "score" to (hit.score * 100).toInt().toString(),
            "why" to clean(hit.why),
            "where" to clean(where),
            "status" to Status.OPEN.name,
        ))
        // The case is built from the appended record without reading the register again.
        return of(listOf(case))
    }

    /** The open case for this party on this list, if there already is one. */
    fun existing(party: String, listedKey: String): Case? =
        all().firstOrNull {
            // The list key must match exactly; the party matches ignoring case and surrounding
            // whitespace.
            it.open && it.listedKey == listedKey && it.party.equals(party.trim(), ignoreCase = true)
        }

    /** Add a note. Never rewrites what was there. */
    fun note(id: String, text: String, by: String): Case {
        require(text.isNotBlank()) { "Write the note" }
        val last = lastOf(id)
        val n = last.data.keys.count { it.startsWith("note.") } + 1
        // The whole previous data is copied, with its "amends" entry dropped, so the folded view
        // keeps every earlier field. Numbers are padded to three digits so that sorting the keys
        // as strings matches write order: note.002 sorts before note.010. This holds up to note
        // 999.
        chain.amend(last, by, last.data - "amends" +
            ("note." + n.toString().padStart(3, '0') to clean("${stamp()} $by: $text")))
        return byId(id)!!
    }

    /** Escalate to the officer who can decide. */
    fun escalate(id: String, to: String, by: String): Case {
        require(to.isNotBlank()) { "Say who the case goes to" }
        val last = lastOf(id)
        // Only CLOSED is refused; a Cleared or Blocked case can still be escalated. A record
        // without a status throws here, and so does a status name not in the enum.
        require(Status.valueOf(last.data.getValue("status")) != Status.CLOSED) { "This case is closed" }
        chain.amend(last, by, last.data - "amends" + mapOf(
            "status" to Status.ESCALATED.name,
            "escalatedTo" to clean(to),
            "escalatedAt" to System.currentTimeMillis().toString(),
        ))
        return byId(id)!!
    }

    /** The decision. A person's, recorded with its reason. */
    fun decide(id: String, status: Status, reason: String, by: String,
               now: Long = System.currentTimeMillis()): Case {
        // Only CLEARED, BLOCKED or CLOSED are accepted. The current status is not checked, so a
        // decided case can be decided again.
        require(status.closed) { "Choose Cleared, Blocked or Closed" }
        require(reason.isNotBlank()) { "Give the reason for the decision" }
        val last = lastOf(id)
        chain.amend(last, by, last.data - "amends" + mapOf(
            "status" to status.name,
            "reason" to clean(reason),
            "decidedBy" to by,
            "decidedAt" to now.toString(),
        ))
        return byId(id)!!
    }

    /** Reopen with a reason. The earlier decision stays in the record. */
    fun reopen(id: String, why: String, by: String): Case {
        require(why.isNotBlank()) { "Say why the case is reopened" }
        val last = lastOf(id)
        // Decision fields are copied forward unchanged, so a reopened case still shows its earlier
        // decidedBy and reason.
        chain.amend(last, by, last.data - "amends" + mapOf(
            "status" to Status.OPEN.name,
            "reopened" to clean(why),
        ))
        // This writes a second record. The note reads the latest record again, so it builds on the
        // reopened status.
        return note(id, "Reopened: $why", by)
    }

    /** Every case, newest activity first. */
    fun all(): List<Case> =
        chain.register(REGISTER).groupBy { it.id }.values.map { of(it) }.sortedByDescending { it.updatedAt }

    fun open(): List<Case> = all().filter { it.open }

    /**
     * An id with no records gives null rather than reaching of(), where first() would throw on an
     * empty list.
     */
    fun byId(id: String): Case? = chain.register(REGISTER).filter { it.id == id }.takeIf { it.isNotEmpty() }?.let(::of)

    /** The raw records for one case: the history the document carries. */
    fun history(id: String): List<RecordEntry> = chain.register(REGISTER).filter { it.id == id }

    /** A PDF report of the case, with its notes and history. */
    fun pdf(c: Case, lists: String, organisation: String): ByteArray {
        val fmt = SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH)
        val lines = mutableListOf<String>()
        lines += "# Sanctions case ${c.id}"
        lines += "$organisation · printed ${fmt.format(Date())}"
        lines += ""
        lines += "# Match"
        lines += "Party screened: ${c.party}${if (c.found.isNotBlank()) " (${c.found})" else ""}"
        lines += "Listed party: ${c.listedName} · ${c.source} · ${c.listedKey}"
        lines += "Match: ${c.strength.lowercase()} · ${c.score}% · ${c.why}"
        lines += "Found in: ${c.where}"
        lines += "Screening record: ${c.screeningId}"
        lines += "Lists used: $lists"
        lines += ""
        lines += "# Status"
        lines += c.status.label + if (c.escalatedTo.isNotBlank()) " · escalated to ${c.escalatedTo}" else ""
        if (c.decidedBy.isNotBlank())
            lines += "Decided by ${c.decidedBy} on ${fmt.format(Date(c.decidedAt))}: ${c.reason}"
        lines += "Opened by ${c.openedBy} on ${fmt.format(Date(c.openedAt))}"
        lines += ""
        lines += "# Notes"
        if (c.notes.isEmpty()) lines += "None" else c.notes.forEach { lines += it }
        lines += ""
        lines += "# History (tamper-evident record)"
        history(c.id).forEach {
            // There is one line per record, notes included, showing that record's status and the
            // first 16 characters of its hash.
            lines += "seq ${it.seq} · ${fmt.format(Date(it.at))} · ${it.by} · " +
                "${it.data["status"]} · ${it.hash.take(16)}"
        }
        lines += ""
        lines += "This report is from the app's screening against the lists named above. " +
            "The official list on the regulator's own site takes precedence. It is not legal advice."
        return SimplePdf.render(lines, "Eagle Mail sanctions case ${c.id} · $organisation")
    }

    /**
     * The escalation mail: who, what matched, why, and what to decide, as subject
     * and body. Email is never sent from this code.
     */
    fun escalationMail(c: Case, from: String, lists: String): Pair<String, String> {
        val subject = "Sanctions case ${c.id}: ${c.party} may be ${c.listedName} (${c.source})"
        val body = buildString {
            append("A sanctions screening in Eagle Mail needs your decision.\n\n")
            append("Case: ${c.id}\nParty: ${c.party}${if (c.found.isNotBlank()) " (${c.found})" else ""}\n")
            append("Listed party: ${c.listedName} · ${c.source} · ${c.listedKey}\n")
            append("Match: ${c.strength.lowercase()}, ${c.score}%: ${c.why}\nFound in: ${c.where}\n")
            append("Lists used: $lists\nScreening record: ${c.screeningId}\n")
            if (c.notes.isNotEmpty()) {
                append("\nNotes:\n").append(c.notes.joinToString("\n"))
            }
            append("\n\nNothing has been sent to or agreed with this party. Please check the official " +
                "list and reply with your decision.\n\n" + from)
        }
        return subject to body
    }

    private fun lastOf(id: String): RecordEntry =
        chain.register(REGISTER).lastOrNull { it.id == id }
            ?: throw IllegalArgumentException("No case $id")

    /**
     * The first record supplies id, opening time and opener. Every other field comes from the last
     * record's data alone, so each amend must carry the full previous data forward. This relies on
     * the register returning a case's records in append order.
     */
    private fun of(entries: List<RecordEntry>): Case {
        val first = entries.first()
        val d = entries.last().data
        return Case(
            id = first.id,
            openedAt = first.at,
            openedBy = first.by,
            screeningId = d["screening"] ?: "",
            party = d["party"] ?: "",
            found = d["found"] ?: "",
            listedKey = d["listedKey"] ?: "",
            listedName = d["listedName"] ?: "",
            source = d["source"] ?: "",
            strength = d["strength"] ?: "",
            score = d["score"]?.toIntOrNull() ?: 0,
            why = d["why"] ?: "",
            where = d["where"] ?: "",
            status = runCatching { Status.valueOf(d["status"] ?: "") }.getOrDefault(Status.OPEN),
            notes = d.filterKeys { it.startsWith("note.") }.toSortedMap().values.toList(),
            escalatedTo = d["escalatedTo"] ?: "",
            decidedBy = d["decidedBy"] ?: "",
            decidedAt = d["decidedAt"]?.toLongOrNull() ?: 0L,
            reason = d["reason"] ?: "",
            updatedAt = entries.last().at,
        )
    }

    /**
     * SimpleDateFormat holds mutable state, so a new one is made on each call. Times use the JVM's
     * default time zone.
     */
    private fun stamp(): String = SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH).format(Date())

    /**
     * Runs of tabs and line breaks become one space, so each value stays on one line. Values are
     * capped at 600 characters. For notes, the cap includes the date and author prefix.
     */
    private fun clean(s: String): String = s.replace(Regex("[\\t\\r\\n]+"), " ").trim().take(600)

    companion object {
        // This is the register name every case record is stored under. Changing it leaves existing
        // cases unread.
        const val REGISTER = "SCC"
    }
}
