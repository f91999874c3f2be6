package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.security.OrgDomain
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The live register, and every rule that fills a page.
 *
 * A file gathers by one question: does this message belong to it? The answers, most certain first:
 *   • an IMO number in the text;
 *   • her name — and her former names, because a file keeps the mail of her old names too;
 *   • her call sign, read as a whole word;
 *   • a key, read as a whole word, never a substring;
 *   • the organisation on the other end;
 *   • the conversation, when another of its messages already belongs to the file.
 */
class ClientFiles(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    // Unknown stored fields are ignored on load, and fields left at their defaults are not
    // written.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /** Our own domains: never joined to a file, never offered as one. */
    var own: Set<String> = emptySet()

    // Insertion order here is the order linksOf returns its automatic links.
    private val byId = LinkedHashMap<String, FileEntry>()

    /** What is stored: the entries, and the links made or undone by hand, by message key. */
    @Serializable private data class Snapshot(
        val entries: List<FileEntry> = emptyList(),
        val added: Map<String, List<String>> = emptyMap(),      // key -> entry ids put here by hand
        val removed: Map<String, List<String>> = emptyMap(),    // key -> entry ids taken out by hand
    )

    private val added = HashMap<String, MutableSet<String>>()
    private val removed = HashMap<String, MutableSet<String>>()

    init {
        // Unreadable or undecodable storage leaves an empty register instead of failing
        // construction.
        runCatching { load()?.let { json.decodeFromString(Snapshot.serializer(), it.decodeToString()) } }.getOrNull()?.let { s ->
            s.entries.forEach { byId[it.id] = it }
            s.added.forEach { (k, v) -> added[k] = v.toMutableSet() }
            s.removed.forEach { (k, v) -> removed[k] = v.toMutableSet() }
        }
    }

    // — The pile itself —

    @Synchronized fun all(): List<FileEntry> = byId.values.sortedWith(compareBy<FileEntry> { it.group }.thenBy { it.name })
    @Synchronized fun get(id: String): FileEntry? = byId[id]

    @Synchronized fun save(e: FileEntry): FileEntry {
        require(e.name.isNotBlank()) { "Give it a name." }
        if (e.kind == FileEntry.Kind.VESSEL && e.imo.isNotBlank()) {
            require(imoValid(e.imo)) { "${e.imo} is not a valid IMO number (the last digit is a check digit)." }
            // Only other vessels are compared, and the entry's own id is excluded, so saving an
            // unchanged vessel passes.
            byId.values.firstOrNull { it.id != e.id && it.kind == FileEntry.Kind.VESSEL && it.imo.isNotBlank() && it.imo == e.imo }
                ?.let { require(false) { "IMO ${e.imo} is already the file of ${it.name}." } }
        }
        // Keys under three characters are dropped, domains lose "@" and case, and created is
        // stamped only on first save.
        val saved = e.copy(
            id = e.id.ifBlank { UUID.randomUUID().toString() },
            domains = e.domains.map { it.trim().lowercase().removePrefix("@") }.filter { it.isNotEmpty() }.distinct(),
            keys = e.keys.map { it.trim() }.filter { it.length >= 3 }.distinct(),
            created = if (e.created == 0L) System.currentTimeMillis() else e.created,
            group = e.group.trim().take(60),            // a binder, not a dissertation
        )
        // flush swallows save failures, so memory can run ahead of storage.
        byId[saved.id] = saved; flush()
        return saved
    }

    @Synchronized fun delete(id: String) {
        // Hand links to the entry go with it, so they cannot revive on a reused id.
        byId.remove(id); added.values.forEach { it.remove(id) }; removed.values.forEach { it.remove(id) }; flush()
    }

    /** Put a message on a file by hand — a placement by hand beats the automatic reasons. */
    @Synchronized fun addTo(key: String, entryId: String, m: MessageSummary? = null) {
        added.getOrPut(key) { HashSet() }.add(entryId); removed[key]?.remove(entryId)
        // And its sender's organisation joins a client file, so the next mail from them lands by
        // itself — unless it is one of our own domains.
        val e = byId[entryId]
        // A domain is learnt only when the message is given and has a sender.
        val org = m?.fromAddress?.takeIf { it.isNotBlank() }?.let { OrgDomain.of(it) }
        if (e != null && e.kind == FileEntry.Kind.CLIENT && org != null
            && org !in e.domains && org !in own) byId[entryId] = e.copy(domains = e.domains + org)
        flush()
    }
    @Synchronized fun removeFrom(key: String, entryId: String) {
        removed.getOrPut(key) { HashSet() }.add(entryId); added[key]?.remove(entryId); flush()
    }

    // — Routing: which files a message answers to, and why —

    /**
     * Computed, never stored — the reason is re-derived each time, so the register improves
     * of itself when a file gains a key, an IMO or a name.
     *
     * Not every message speaks the name. Replies arrive that say nothing of the ship — so a message
     * that matched nothing of its own rides on the answer of its conversation ([thread]): you
     * replied *about* Beryl, the reply is Beryl too.
     */
    @Synchronized fun linksOf(
        m: MessageSummary,
        key: String,
        text: String,
        thread: Set<String> = emptySet()
    ): List<FileLink> {
        val out = LinkedHashMap<String, FileLink>()
        val hay = m.subject + "\n" + text
        val parties = (listOf(m.fromAddress) + m.recipients).filter { it.isNotBlank() }.map { it.lowercase() }
        for (e in byId.values) {
            val why = when {
                // The number beside the word IMO.
                e.imo.isNotBlank() && Regex("\\bIMO[ :.#-]*(?:No\\.?\\s*)?${e.imo}\\b", RegexOption.IGNORE_CASE).containsMatchIn(hay) ->
                    "IMO ${e.imo}"
                // The number standing alone, not inside a longer one.
                e.imo.isNotBlank() && Regex("(?<!\\d)${e.imo}(?!\\d)").containsMatchIn(hay) -> "IMO ${e.imo}"
                e.kind == FileEntry.Kind.VESSEL && namesShip(hay, e.name) -> "names ${e.name}"
                // And the name she went by before — a file is kept under where she is *now*, but the mail
                // of her old voyages is still hers.
                e.kind == FileEntry.Kind.VESSEL && e.formerNames.any { namesShip(hay, it) } ->
                    "names her former name ${e.formerNames.first { namesShip(hay, it) }}"
                // A call sign counts from four characters, as a whole word.
                e.kind == FileEntry.Kind.VESSEL && e.callSign.length >= 4
                    && Regex("\\b${Regex.escape(e.callSign)}\\b", RegexOption.IGNORE_CASE).containsMatchIn(hay) ->
                    "call sign ${e.callSign}"
                // Lookarounds rather than \b, so a key that begins or ends in punctuation still
                // has to stand alone.
                e.keys.any { k -> Regex("(?<![A-Za-z0-9])${Regex.escape(k)}(?![A-Za-z0-9])", RegexOption.IGNORE_CASE).containsMatchIn(hay) } ->
                    "mentions ${e.keys.first { k -> Regex("(?<![A-Za-z0-9])${Regex.escape(k)}(?![A-Za-z0-9])", RegexOption.IGNORE_CASE).containsMatchIn(hay) }}"
                // The organisation on the other end — a client file holds *those* clients, not all of them.
                e.domains.isNotEmpty() && parties.any { p ->
                    e.domains.any { d -> p == d || OrgDomain.of(p) == d || p.endsWith("@$d") || p.endsWith(".$d") }
                } -> {
                    // "from" only when the sender's organisation or address is on the file; any
                    // other domain match is reported as "to".
                    val dir = if (e.domains.contains(OrgDomain.of(m.fromAddress)) || e.domains.contains(m.fromAddress.lowercase())) "from" else "to"
                    "$dir ${e.name}"
                }
                // Nothing of its own to say — but the talk it sits in is about her: the reply rides the file.
                e.id in thread -> "same conversation"
                else -> null
            }
            // One link per entry, and the first arm of the when that matches gives its reason, so
            // the arms run from most to least certain.
            if (why != null) out[e.id] = FileLink(e.id, why)
        }
        // By hand beats automatic: added overrides the reason, removed never comes back.
        added[key]?.forEach { id -> if (byId.containsKey(id)) out[id] = FileLink(id, "put here by hand", true) }
        // Applied after the additions, so a removal wins even if a stale addition survived.
        removed[key]?.forEach { out.remove(it) }
        return out.values.toList()
    }

    // — Pages —

    data class Page(
        val entry: FileEntry,
        val mail: List<Pair<MessageSummary, FileLink>>,   // the file itself, newest first, each with its reason
        val waiting: List<MessageSummary>,          // someone wrote last, and it is not us: the replies owed
        val files: Int,                             // messages carrying attachments
        val voyages: List<String>,                  // voyage numbers met in the subjects
        val lastActivity: Long,
    )

    /**
     * One page per file: its mail, the replies owed, how many messages carry attachments, the
     * voyages met and the time of the newest message.
     */
    fun pages(
        all: List<Pair<MessageSummary, String>>,
        keyOf: (MessageSummary) -> String,
        conversation: (MessageSummary) -> String,
        isOurs: (MessageSummary) -> Boolean,
    ): Map<String, Page> {
        // A reply is about what it answers: talk found through one message rides on its conversation.
        // One pass settles each message's own match, misses included.
        val first = HashMap<String, MutableSet<String>>()
        val linksByKey = HashMap<String, List<FileLink>>()
        /**
         * Every message must be matched on its own before any reply is routed, or the thread sets
         * below would be incomplete. A hand-placed link also seeds its conversation here.
         */
        for ((m, sn) in all) {
            val l = linksOf(m, keyOf(m), sn)
            // Messages sharing a key overwrite one another's links.
            linksByKey[keyOf(m)] = l
            if (l.isNotEmpty()) first.getOrPut(conversation(m)) { HashSet() }.addAll(l.map { it.entryId })
        }
        for ((m, sn) in all) {
            // Only messages with no links take the second pass, and only their conversation's
            // first-pass entries are offered as the thread.
            if (linksByKey[keyOf(m)].isNullOrEmpty()) first[conversation(m)]?.let { linksByKey[keyOf(m)] = linksOf(m, keyOf(m), sn, it) }
        }
        val byEntry = HashMap<String, MutableList<Pair<MessageSummary, FileLink>>>()
        for ((m, _) in all) {
            linksByKey[keyOf(m)].orEmpty().forEach { l -> byEntry.getOrPut(l.entryId) { ArrayList() }.add(m to l) }
        }
        return this.all().associate { e ->
            val mail = byEntry[e.id].orEmpty().sortedByDescending { it.first.date }
            // Waiting: the newest message of a conversation is neither ours nor bulk — a reply is owed.
            val waiting = mail.map { it.first }.groupBy { conversation(it) }.values
                .mapNotNull { c -> c.maxByOrNull { it.date }?.takeIf { !isOurs(it) && !it.bulk } }
                .sortedBy { it.date }
            // Mail is sorted newest first, so distinct keeps each voyage's newest mention, capped
            // at ten. lastActivity is 0 for a file with no mail.
            e.id to Page(e, mail, waiting, mail.count { it.first.hasAttachments },
                mail.mapNotNull { VOYAGE.find(it.first.subject)?.groupValues?.get(1) }.distinct().take(10),  // newest first, named once
                mail.firstOrNull()?.first?.date ?: 0L)
        }
    }

    // — Suggestions: files not made yet —

    /**
     * A domain written to in three or more of our messages, and not yet on the pile, is offered as
     * a client file; a ship named after her prefix beside a valid, unfiled IMO is offered as a vessel.
     */
    @Synchronized fun suggest(
        all: List<Pair<MessageSummary, String>>, isOurs: (MessageSummary) -> Boolean, limit: Int = 12,
    ): List<FileEntry> {
        // A domain already on any file, client or vessel, is never offered.
        val taken = byId.values.flatMap { it.domains }.toSet()
        // Only mail we wrote votes, and each message counts a domain once.
        val counts = HashMap<String, Int>()
        // Each of our messages counts a domain once, however many recipients share it.
        all.filter { isOurs(it.first) }.forEach { (m, _) ->
            m.recipients.map { OrgDomain.of(it) }
                .filter { it.isNotBlank() && it !in own && it !in taken && !OrgDomain.isFreeMail(it) && '@' !in it } // last: an address is not an organisation
                .toSet()
                .forEach { counts[it] = (counts[it] ?: 0) + 1 }
        }
        // Three or more messages needed. A name comes from the first label of the domain:
        // "blue-sea.com" gives "Blue Sea".
        val clients = counts.filterValues { it >= 3 }
            .entries.sortedByDescending { it.value }.take(limit)
            .map { (d, _) -> FileEntry(name = d.substringBefore('.').replace('-', ' ').split(' ')
                .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } },
                kind = FileEntry.Kind.CLIENT, domains = listOf(d)) }
        // Ships named in the mail beside a valid IMO, with no file yet.
        val imos = byId.values.map { it.imo }.toSet()
        val ships = all.asSequence().mapNotNull { (m, sn) ->
            val hay = m.subject + "\n" + sn
            // Only the first IMO written beside the word is tried; it must pass the check digit
            // and belong to no file yet.
            val imo = Regex("\\bIMO[ :.#-]*(?:No\\.?\\s*)?(\\d{7})\\b", RegexOption.IGNORE_CASE).find(hay)?.groupValues?.get(1)
                ?.takeIf { imoValid(it) && it !in imos } ?: return@mapNotNull null
            // SHIP is case-sensitive: the prefix in capitals and up to four capitalised words of
            // name.
            val name = SHIP.find(hay)?.groupValues?.get(1)?.trim() ?: return@mapNotNull null
            FileEntry(name = name.uppercase(), kind = FileEntry.Kind.VESSEL, imo = imo)
        }.distinctBy { it.imo }.take(limit).toList()
        return clients + ships
    }

    // — Storage —

    private fun flush() { runCatching { save(
        json.encodeToString(Snapshot.serializer(), Snapshot(byId.values.toList(), added.mapValues { it.value.toList() }, removed.mapValues { it.value.toList() })).encodeToByteArray(),
    ) } }

    companion object {
        /** Checksum-validated: an IMO is six digits and a check,
         *  sum of first six times 7,6,5,4,3,2 mod 10 — a seventh rarely fakes. */
        fun imoValid(imo: String): Boolean {
            val d = imo.trim().removePrefix("IMO").trim()
            // Exactly seven digits once an upper-case "IMO" prefix and spaces are stripped;
            // anything else fails rather than throwing.
            if (!d.matches(Regex("\\d{7}"))) return false
            var sum = 0
            // Weights run 7 down to 2 over the first six digits. For 9074729: 63+0+35+16+21+4 =
            // 139, and 139 mod 10 = 9 matches the last digit, so it is valid.
            for (i in 0..5) sum += (d[i] - '0') * (7 - i)
            return sum % 10 == (d[6] - '0')
        }

        /** A file names her the way a person writes her, or not at all: a bare name is also a word
         *  of the language, and words do not sail. Bare, it must stand in capitals and be five
         *  letters or more. */
        fun namesShip(hay: String, name: String): Boolean {
            // Names under three characters never match, even behind a prefix.
            if (name.length < 3) return false
            // A name entered with its prefix ("MV Example", as the setup shows) matches without it.
            val parts = name.trim().replace(PREFIX, "").split(Regex("\\s+"))
            val n = parts.joinToString("\\s+") { Regex.escape(it) }
            if (Regex("(?i)\\b(?:M/?V|M/?T|M/?S|SS|LNG/C|LPG/C|vessel|ship)\\.?\\s+$n\\b").containsMatchIn(hay)) return true
            val s = parts.joinToString("\\s+") { Regex.escape(it.uppercase()) }
            // The bare match is case-sensitive against the upper-cased name, so "Beryl" in running
            // text never counts, only "BERYL". Names under five letters never match bare.
            return Regex("\\b$s\\b").containsMatchIn(hay) && name.trim().replace(PREFIX, "").length >= 5
        }

        /** A ship's prefix at the start of a name: "MV Example", "M/T Example". */
        val PREFIX = Regex("(?i)^(?:M/?V|M/?T|M/?S|SS|LNG/C|LPG/C)\\.?\\s+")

        // The ship named after her prefix: MV. XXXX, M/V XXXX, MT. XXXX, M/S XXXX, SS XXXX (an IMO after
        // the name is not part of it).
        private val SHIP = Regex("\\b(?:M/?V|M/?T|M/?S|MV\\.|MT\\.|SS|LNG/C|LPG/C)\\.?\\s+([A-Z][A-Za-z0-9'\\-]+(?:\\s+(?!IMO\\b)[A-Z][A-Za-z0-9'\\-]+){0,3})")

        /** A voyage number in a subject: "voy 123", "voyage no. 45A", "v.1234". */
        val VOYAGE = Regex("(?i)\\b(?:voy(?:age)?\\.?|v\\.)\\s*(?:no\\.?\\s*)?([0-9]{2,4}[A-Z]?)\\b")
    }
}
