package com.dalrerio.mail.core.ref

import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry
import java.time.Instant

/**
 * The mail register. Outbound and inbound messages are logged as CR records in the record chain,
 * each citing the reference it belongs to.
 */
class CorrespondenceRegister(private val chain: RecordChain) {

    /** Log an outbound message you are sending. */
    fun logOut(
        ref: String, account: String, to: String, subject: String,
        messageId: String, by: String, parentRef: String = ""
    ): Correspondence {
        val e = chain.append(CR, by, data(ref, Correspondence.Direction.OUT, account, to, subject, messageId, parentRef))
        return of(e, e.at)
    }

    /** Log an inbound message. Deduped by Message-ID, or by ref, sender and subject when there is none. */
    fun logIn(
        ref: String, account: String, from: String, subject: String,
        messageId: String, by: String
    ): Correspondence? {
        val all = all().filter { it.direction == Correspondence.Direction.IN }
        if (messageId.isNotBlank() && all.any { it.messageId == messageId }) return null
        if (messageId.isBlank() && all.any {
                // The stored sender and subject were cleaned when logged, so the incoming values
                // are cleaned the same way before comparing.
                it.messageId.isBlank() && it.ref.equals(ref, true) &&
                    it.counterpart == from.clean() && it.subject == subject.clean()
            }) return null
        val e = chain.append(CR, by, data(ref, Correspondence.Direction.IN, account, from, subject, messageId, ""))
        return of(e, e.at)
    }

    /** All entries, oldest first; an amended entry appears once in its current state, in its original place. */
    fun all(): List<Correspondence> {
        val raw = chain.register(CR)
        // Holds the time of the first record seen for each id, which is the entry's original
        // logging time.
        val firstSeen = mutableMapOf<String, Long>()
        raw.forEach { firstSeen.putIfAbsent(it.id, it.at) }
        // Keeps the last record per id, so an amended entry shows its current data, but dates it
        // by firstSeen so it stays in its original place in the sort.
        return raw.associateBy { it.id }
            .values.map { of(it, firstSeen[it.id] ?: it.at) }
            .sortedBy { it.at }
    }

    fun thread(ref: String): List<Correspondence> =
        all().filter { it.ref.equals(ref, true) }

    /** Entries grouped by the ref they cite, most recently active first. */
    fun references(): List<Pair<String, List<Correspondence>>> =
        all().groupBy { it.ref }
            .toList()
            .sortedByDescending { it.second.maxOf { c -> c.at } }

    /** Latest status of a reference. */
    fun isOpen(ref: String): Boolean =
        thread(ref).lastOrNull()?.status != CLOSED

    /** Close this reference with a closing record. A note is required. */
    fun close(ref: String, note: String, by: String) = setStatus(ref, CLOSED, note, by)
    /** Reopen this reference with another record. A note is required. */
    fun reopen(ref: String, note: String, by: String) = setStatus(ref, OPEN, note, by)

    private fun setStatus(ref: String, status: String, note: String, by: String) {
        require(note.isNotBlank()) { "Write a note" }
        // Amends the newest current entry for the ref by seq. A ref with no entries throws.
        val entry = chain.current(CR).values
            .filter { it.data["ref"].equals(ref, true) }
            .maxByOrNull { it.seq } ?: throw IllegalArgumentException("No mail with reference $ref")
        // Copies the entry's data without its "amends" key and overrides only status and note.
        chain.amend(entry, by,
            (entry.data - "amends") +
                mapOf("status" to status, "note" to note.clean()))
    }

    /** The reference a message cites, to thread an inbound reply. */
    fun refOfMessageId(messageId: String): String? =
        all().lastOrNull { it.messageId == messageId }?.ref

    /** Free-text search across refs, subjects, addresses, accounts and notes. */
    fun search(query: String): List<Correspondence> {
        val q = query.trim().lowercase()
        // A blank query returns the whole register.
        if (q.isEmpty()) return all()
        return all().filter {
            listOf(it.ref, it.subject, it.counterpart, it.account, it.note)
                .any { field -> field.lowercase().contains(q) }
        }
    }

    /** Export the register as CSV; cells starting with a formula character are prefixed with a quote. */
    fun csv(items: List<Correspondence> = all()): String {
        val lines = ArrayList<String>()
        lines += "Entry,Date (UTC),Reference,Direction,Account,To / From,Subject,Message-ID,Parent reference,Status,Note,Recorded by"
        items.forEach { c ->
            lines += listOf(
                c.id, Instant.ofEpochMilli(c.at).toString(), c.ref, c.direction.name,
                c.account, c.counterpart, c.subject, c.messageId, c.parentRef,
                c.status, c.note, c.by
            ).joinToString(",") { field ->
                val f = if (field.isNotEmpty() && field[0] in "=+-@\t\r") "'$field" else field
                "\"" + f.replace("\"", "\"\"") + "\""
            }
        }
        // CSV rows end in CRLF, including the last row.
        return lines.joinToString("\r\n") + "\r\n"
    }

    /**
     * Ref and parent are upper-cased, so the case-insensitive ref lookups find them. Every new
     * entry starts as open.
     */
    private fun data(
        ref: String, dir: Correspondence.Direction, account: String,
        other: String, subject: String, messageId: String, parent: String
    ): Map<String, String> = mapOf(
        "ref" to ref.trim().uppercase(),
        "dir" to dir.name,
        "account" to account.clean(),
        "other" to other.clean(),
        "subject" to subject.clean(),
        "messageId" to messageId.trim(),
        "parent" to parent.trim().uppercase(),
        "status" to OPEN
    )

    /**
     * An unknown or missing direction reads as OUT, and a missing status reads as open.
     */
    private fun of(e: RecordEntry, at: Long) = Correspondence(
        id = e.id,
        at = at,
        ref = e.data["ref"].orEmpty(),
        direction = runCatching { Correspondence.Direction.valueOf(e.data["dir"].orEmpty()) }
            .getOrDefault(Correspondence.Direction.OUT),
        account = e.data["account"].orEmpty(),
        counterpart = e.data["other"].orEmpty(),
        subject = e.data["subject"].orEmpty(),
        messageId = e.data["messageId"].orEmpty(),
        parentRef = e.data["parent"].orEmpty(),
        status = e.data["status"] ?: OPEN,
        note = e.data["note"].orEmpty(),
        by = e.by
    )

    /**
     * Collapses each run of tabs and line breaks into one space, then trims and caps the text at
     * 500 characters. For example, "a\r\nb" becomes "a b".
     */
    private fun String.clean() = replace(Regex("[\\t\\r\\n]+"), " ").trim().take(500)

    companion object {
        const val CR = "CR"
        const val OPEN = "open"
        const val CLOSED = "closed"
    }
}
