package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Contact history with [address], and with its organisation [org] when given, counted over the
 * mails dated before [before].
 */
fun historyOf(
    mails: Sequence<MessageSummary>,
    address: String,
    org: String = "",
    before: Long = Long.MAX_VALUE,
): MailIndex.History {
    val a = address.trim().lowercase()
    var first = 0L; var last = 0L; var n = 0
    var sent = 0; var firstSent = 0L; var orgN = 0
    val people = HashSet<String>()
    for (e in mails) {
        if (e.date >= before) continue
        // Sent mail counts only toward sent, never toward received or organisation totals.
        if (e.folder.contains("Sent", ignoreCase = true)) {
            if (e.recipients.any { it.equals(a, ignoreCase = true) }) {
                // A date of 0 counts as unknown; the earliest positive date wins.
                sent++; if (firstSent == 0L || e.date in 1..<firstSent) firstSent = e.date
            }
            continue
        }
        val fa = e.fromAddress.lowercase()
        if (fa == a) {
            n++
            if (first == 0L || e.date in 1..<first) first = e.date
            if (e.date > last) last = e.date
        }
        if (org.isNotEmpty()) {
            val d = fa.substringAfter('@')   // counts the whole organisation, not only this address
            // "mail.acme.org" matches org "acme.org"; org is compared as given against a
            // lowercased domain.
            if (d == org || d.endsWith(".$org")) {
                orgN++; people += fa
            }
        }
    }
    return MailIndex.History(first, last, n, sent, firstSent, orgN, people.size)
}

/**
 * MailIndex — the local mail index.
 *
 * Message summaries are kept keyed by account, folder and uid, sorted newest
 * first, and every organiser feature is a query over that index: Focused/Other,
 * categories, pins, ignored conversations and snoozes.
 *
 * The store is one zipped JSON snapshot holding the entries together with the
 * organiser state (pins, category labels, learned focus, ignored conversations,
 * snoozes).
 */
class MailIndex(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    // ignoreUnknownKeys lets a snapshot with extra fields still load. encodeDefaults = false
    // leaves default-valued fields out of the stored JSON.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * One indexed message: a account id, l account label, u uid, f sender name,
     * fa sender address, s subject, d date, r seen, o folder, st flagged,
     * rc recipients, ws workflow status, mid Message-Id, sz size,
     * at has attachments, th thread ids, bk bulk, sn snippet.
     */
    @Serializable
    data class Entry(
        val a: String,
        val l: String,
        val u: Long,
        val f: String,
        val fa: String,
        val s: String,
        val d: Long,
        val r: Boolean,
        // The folder the row lives in.
        val o: String,
        val st: Boolean,
        val rc: List<String> = emptyList(),
        // Workflow status: empty when there is none.
        val ws: String = "",
        // The Message-Id, shared by every folder copy of the message.
        val mid: String = "",
        val sz: Int = 0,
        val at: Boolean = false,
        val th: List<String> = emptyList(),
        val bk: Boolean = false,
        val sn: String = "",
    ) {
        /**
         * An empty workflow status becomes null again, reversing Entry.of.
         */
        fun summary() = MessageSummary(
            a, l, u, f, s, d, r, o, st, fa,
            rc, ws.ifEmpty { null }, mid, sz, at, th, bk,
        )

        companion object {
            // Snippets are capped at 300 characters to bound the snapshot size.
            fun of(m: MessageSummary, snippet: String) = Entry(
                m.accountId, m.accountLabel, m.uid, m.from, m.fromAddress, m.subject, m.date,
                m.seen, m.folder, m.flagged, m.recipients,
                m.status ?: "", m.messageId, m.size, m.hasAttachments, m.threadIds, m.bulk,
                snippet.take(300),
            )
        }
    }

    @Serializable
    data class Snapshot(
        val entries: List<Entry> = emptyList(),
        val pinned: Set<String> = emptySet(),
        val categories: Map<String, List<String>> = emptyMap(),
        val focusedSenders: Map<String, Boolean> = emptyMap(),
        val ignored: Set<String> = emptySet(),
        val snoozed: Map<String, Long> = emptyMap(),
    )

    /** A query over the local index. */
    data class Filter(
        val accountId: String? = null,
        val folder: String? = "INBOX",
        val unreadOnly: Boolean = false,
        val flaggedOnly: Boolean = false,
        // Only mail with attachments.
        val withFiles: Boolean = false,
        // Own addresses: only mail whose recipients include one of them.
        val toMe: Set<String> = emptySet(),
        // true = Focused only, false = Other only, null = both.
        val focused: Boolean? = null,
        // A category label the user applied.
        val category: String? = null,
        val pinnedFirst: Boolean = true,
    )

    // Entries keyed by account|folder|uid.
    private val byKey = HashMap<String, Entry>()
    // Message-Id -> first entry in sort order, rebuilt with [sorted].
    private val byMid = HashMap<String, Entry>()
    // Newest first; rebuilt on mutation. Pages are taken from this.
    private var sorted: List<Entry> = emptyList()
    // Set when the state differs from the last saved snapshot.
    @Volatile private var dirty = false

    private var pinned = linkedSetOf<String>()
    private var categories = hashMapOf<String, MutableList<String>>()
    private var focusedSenders = hashMapOf<String, Boolean>()

    // Ignored conversation keys: conversations() skips them.
    private var ignored = hashSetOf<String>()

    private var snoozed = hashMapOf<String, Long>() // messageId -> wake time

    init {
        // A failed load or an undecodable snapshot leaves the index empty instead of throwing from
        // the constructor.
        runCatching { load() }.getOrNull()?.let { bytes ->
            runCatching { json.decodeFromString(Snapshot.serializer(), unzip(bytes)) }
                .getOrNull()
                ?.let { s ->
                    s.entries.forEach { byKey[keyOf(it.a, it.o, it.u)] = it }
                    // The snapshot holds read-only collections, so each one is copied into a
                    // mutable set or map.
                    pinned = LinkedHashSet(s.pinned)
                    categories = HashMap(s.categories.mapValues { it.value.toMutableList() })
                    focusedSenders = HashMap(s.focusedSenders)
                    ignored = HashSet(s.ignored)
                    snoozed = HashMap(s.snoozed)
                    resort()
                }
        }
    }

    companion object {
        // Name of the locked folder.
        const val LOCKED = "Eagle Locked"

        // Sender patterns that mark automated mail.
        private val NOREPLY =
            Regex("(?i)no-?reply|do-?not-?reply|mailer-daemon|notifications?@|alerts?@|bounce|newsletter|marketing|promo")

        // Reply/forward prefixes and bracketed tags, stripped for subject matching.
        private val SUBJECT_NOISE = Regex("(?i)^\\s*((re|fw|fwd|aw|sv|tr)\\s*:\\s*|\\[[^\\]]{1,40}\\]\\s*)+")

        /**
         * Keys end each part with "|", so the prefix "a|" never matches account "ab".
         */
        fun keyOf(accountId: String, folder: String, uid: Long) = "$accountId|$folder|$uid"
        fun keyOf(m: MessageSummary) = keyOf(m.accountId, m.folder, m.uid)

        // Snapshots are gzipped; unzip also accepts plain UTF-8 text, told
        // apart by the gzip magic bytes.
        fun zip(text: String): ByteArray {
            val bos = ByteArrayOutputStream()
            GZIPOutputStream(bos).use { it.write(text.toByteArray()) }
            return bos.toByteArray()
        }

        /**
         * 0x1f 0x8b are the gzip magic bytes. Anything else is read as plain UTF-8 JSON.
         */
        fun unzip(bytes: ByteArray): String =
            if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte())
                GZIPInputStream(ByteArrayInputStream(bytes)).use { String(it.readBytes(), Charsets.UTF_8) }
            else bytes.toString(Charsets.UTF_8)
    }

    val size: Int get() = sorted.size

    private fun resort() {
        sorted = byKey.values.sortedByDescending { it.d }
        // First entry per Message-Id in sort order wins.
        byMid.clear()
        // Only non-empty Message-Ids are indexed. Because putIfAbsent walks newest first, the
        // newest folder copy represents the message.
        sorted.forEach { if (it.mid.isNotEmpty()) byMid.putIfAbsent(it.mid, it) }
    }

    // ── Ingest ───────────────────────────────────────────────────────────

    @Synchronized
    fun put(list: List<MessageSummary>, snippets: Map<String, String> = emptyMap()) {
        if (list.isEmpty()) return
        list.forEach { m ->
            val k = keyOf(m)
            val old = byKey[k]
            // A missing snippet keeps the one already stored.
            byKey[k] = Entry.of(m, snippets[k] ?: old?.sn ?: "")
        }
        // put returns early for an empty list, so an empty call neither re-sorts nor marks the
        // state dirty.
        resort()
        dirty = true
    }

    @Synchronized
    fun remove(keys: Collection<String>) {
        if (keys.isEmpty()) return
        keys.forEach { byKey.remove(it) }
        resort()
        dirty = true
    }

    /** Replace one folder's entries: drop the keys not in [now], upsert the rest. */
    @Synchronized
    fun replaceFolder(accountId: String, folder: String, now: List<MessageSummary>, snippets: Map<String, String> = emptyMap()) {
        // Keys present in the new listing survive; put then upserts them.
        val keep = now.mapTo(HashSet()) { keyOf(it) }
        val prefix = "$accountId|$folder|"
        // filter copies the matching keys first, so removing them does not modify the key set
        // while it is being iterated.
        byKey.keys.filter { it.startsWith(prefix) && it !in keep }.forEach { byKey.remove(it) }
        resort()
        put(now, snippets)
        dirty = true
    }

    /** Drops every entry of one account. */
    @Synchronized
    fun removeAccount(accountId: String) {
        val prefix = "$accountId|"
        // The keys are copied before removal for the same reason as in replaceFolder.
        byKey.keys.filter { it.startsWith(prefix) }.forEach { byKey.remove(it) }
        resort()
        dirty = true
    }

    @Synchronized
    fun get(key: String): MessageSummary? = byKey[key]?.summary()

    @Synchronized
    fun snippet(key: String): String = byKey[key]?.sn ?: ""

    /** Lowercased addresses from mail dated in [1, before): the recipients of
     *  sent mail, the sender of everything else. */
    @Synchronized
    fun correspondents(before: Long): Set<String> = byKey.values
        .filter { it.d in 1 until before }
        .flatMap { if (it.o.contains("Sent", true)) it.rc else listOf(it.fa) }
        .filter { it.isNotBlank() }
        .map { it.lowercase() }
        .toSet()

    /** Facts about one address across the local archive. */
    data class History(
        val firstFrom: Long,
        val lastFrom: Long,
        val fromCount: Int,
        val sentTo: Int,
        val firstSent: Long,
        val orgMails: Int,
        val orgPeople: Int,
    )

    @Synchronized
    fun history(address: String, org: String = "", before: Long = Long.MAX_VALUE): History =
        historyOf(byKey.values.asSequence().map { it.summary() }, address, org, before)

    @Synchronized
    fun everything(): List<Pair<MessageSummary, String>> = sorted.map { it.summary() to it.sn }

    @Synchronized
    fun mark(keys: Collection<String>, seen: Boolean? = null, flagged: Boolean? = null) {
        keys.forEach { k ->
            byKey[k]?.let { e -> byKey[k] = e.copy(r = seen ?: e.r, st = flagged ?: e.st) }
        }
        resort()
        dirty = true
    }

    private fun matches(e: Entry, f: Filter): Boolean {
        if (f.accountId != null && e.a != f.accountId) return false
        // Locked mail only shows when the filter asks for the locked folder.
        if (isLocked(e) && !LOCKED.equals(f.folder, ignoreCase = true)) return false
        if (f.folder != null && !e.o.equals(f.folder, ignoreCase = true)) return false
        if (f.unreadOnly && e.r) return false
        if (f.flaggedOnly && !e.st) return false
        if (f.withFiles && !e.at) return false
        // Recipients are compared exactly, so toMe must be given in the same case as the stored
        // addresses.
        if (f.toMe.isNotEmpty() && e.rc.none { it in f.toMe }) return false
        if (f.focused != null && isFocused(e) != f.focused) return false
        // Categories hold Message-Ids, so every folder copy of a message shares its labels.
        if (f.category != null && e.mid !in (categories[f.category] ?: emptyList<String>())) return false
        // Snoozed mail is hidden.
        if (snoozed[e.mid] != null) return false
        return true
    }

    /** One page, newest first; pinned messages come first when the filter asks for it. */
    @Synchronized
    fun page(filter: Filter = Filter(), offset: Int = 0, limit: Int = 50): List<MessageSummary> {
        val out = ArrayList<Entry>(limit)
        // The offset counts across both passes. With offset 3 and two matching pinned messages,
        // both pinned ones are skipped, then one unpinned match is skipped.
        var skipped = offset
        if (filter.pinnedFirst && pinned.isNotEmpty()) {
            for (e in sorted) {
                // This pass does not stop at the limit, so skipped pinned matches still use up the
                // offset even when the page is already full.
                if (e.mid.isNotEmpty() && e.mid in pinned && matches(e, filter)) {
                    if (skipped > 0) { skipped--; continue }
                    if (out.size < limit) out.add(e)
                }
            }
        }
        if (out.size < limit) {
            for (e in sorted) {
                // Pinned messages were already placed by the first pass and must not appear twice.
                if (filter.pinnedFirst && e.mid.isNotEmpty() && e.mid in pinned) continue
                if (!matches(e, filter)) continue
                if (skipped > 0) { skipped--; continue }
                out.add(e)
                if (out.size >= limit) break
            }
        }
        return out.map { it.summary() }
    }

    @Synchronized
    fun count(filter: Filter = Filter()) = sorted.count { matches(it, filter) }

    @Synchronized
    fun unread(filter: Filter = Filter()) = sorted.count { matches(it, filter) && !it.r }

    /** Newest matches in which every word (at least two characters, six at most)
     *  appears in the subject, sender, snippet or a recipient. */
    @Synchronized
    fun search(text: String, filter: Filter = Filter(folder = null), limit: Int = 200): List<MessageSummary> {
        // Words shorter than two characters are dropped and only the first six are kept. For
        // example, "a re: invoice" searches for "re:" and "invoice".
        val words = Regex("\\s+").split(text.lowercase()).filter { it.length >= 2 }.take(6)
        if (words.isEmpty()) return emptyList()
        val out = ArrayList<MessageSummary>()
        for (e in sorted) {
            if (!matches(e, filter)) continue
            // The sender address and recipients are matched case-sensitively against the
            // lowercased word.
            val hit = words.all { w ->
                e.s.contains(w, true) || e.f.contains(w, true) || e.fa.contains(w) ||
                    e.sn.contains(w, true) || e.rc.any { it.contains(w) }
            }
            if (!hit) continue
            out.add(e.summary())
            if (out.size >= limit) break
        }
        return out
    }

    // ── Focused / Other ──────────────────────────────────────────────────

    // "address|name" -> whether the sender looks automated.
    private val noisySender = hashMapOf<String, Boolean>()

    @Synchronized
    fun isFocused(m: MessageSummary): Boolean = isFocused(Entry.of(m, ""))

    /** Learned verdict first, then the bulk flag, then the cached address heuristic. */
    private fun isFocused(e: Entry): Boolean {
        // A learned verdict for the exact address overrides both the bulk flag and the pattern
        // check.
        focusedSenders[e.fa.lowercase()]?.let { return it }
        if (e.bk) return false
        // The heuristic result is cached per address and name pair, so each regex runs once per
        // sender.
        return !noisySender.getOrPut("${e.fa}|${e.f}") {
            NOREPLY.containsMatchIn(e.fa) || NOREPLY.containsMatchIn(e.f)
        }
    }

    /** Records the user's focus choice for a sender. */
    @Synchronized
    fun teachFocused(sender: String, focused: Boolean) {
        // Senders are stored lowercased.
        focusedSenders[sender.lowercase()] = focused
        dirty = true
    }

    @Synchronized
    fun pin(messageId: String, on: Boolean) {
        // An empty Message-Id would be shared by unrelated messages, so it is never pinned.
        if (messageId.isEmpty()) return
        if (on) pinned.add(messageId) else pinned.remove(messageId)
        dirty = true
    }

    @Synchronized
    fun isPinned(messageId: String) = messageId in pinned

    // ── Categories ───────────────────────────────────────────────────────

    @Synchronized
    fun categoriesOf(messageId: String): List<String> =
        categories.filterValues { messageId in it }.keys.toList()

    @Synchronized
    fun setCategory(messageId: String, category: String, on: Boolean) {
        // An empty Message-Id is never labelled, for the same reason as in pin.
        if (messageId.isEmpty()) return
        // Turning a label off still creates an empty list for that category.
        val list = categories.getOrPut(category) { mutableListOf() }
        if (on) { if (messageId !in list) list.add(messageId) } else list.remove(messageId)
        dirty = true
    }

    @Synchronized
    fun dropCategory(category: String) {
        categories.remove(category)
        dirty = true
    }

    // ── Conversations: grouped at read time ──────────────────────────────

    /** The messages grouped under one conversation key, newest first. */
    data class Conversation(
        val key: String,
        val subject: String,
        val messages: List<MessageSummary>,
    ) {
        val count get() = messages.size
        val unread get() = messages.count { !it.seen }
        val latest get() = messages.first()
        val participants get() = messages.map { it.from }.distinct()
        val hasAttachments get() = messages.any { it.hasAttachments }
        val flagged get() = messages.any { it.flagged }
    }

    @Synchronized
    fun ignore(conversationKey: String, on: Boolean) {
        if (on) ignored.add(conversationKey) else ignored.remove(conversationKey)
        dirty = true
    }

    @Synchronized
    fun isIgnored(conversationKey: String) = conversationKey in ignored

    @Synchronized
    fun ignoredConversations(): Set<String> = ignored.toSet()

    // ── Snooze ───────────────────────────────────────────────────────────

    @Synchronized
    fun snooze(messageId: String, until: Long) {
        // An empty Message-Id is never snoozed, for the same reason as in pin.
        if (messageId.isEmpty()) return
        snoozed[messageId] = until
        dirty = true
    }

    @Synchronized
    fun unsnooze(messageId: String) {
        snoozed.remove(messageId)
        dirty = true
    }

    /** The snoozes due at [now]: messageId -> wake time. */
    @Synchronized
    fun snoozeDue(now: Long): Map<String, Long> = snoozed.filterValues { it <= now }

    /** The hour a message wakes at — null if it is not snoozed. */
    @Synchronized
    fun snoozedUntil(messageId: String): Long? = snoozed[messageId]

    fun plainSubject(s: String) =
        s.replace(SUBJECT_NOISE, "").trim().lowercase()

    /** The key a single message is grouped under — the same rule that
     *  conversations() applies to a whole list. */
    @Synchronized
    fun conversationKey(m: MessageSummary): String =
        conversationKey(Entry.of(m, ""), hashMapOf(), subjectRoots())

    // Account + plain subject -> first thread id, built once per read.
    private fun subjectRoots(): HashMap<String, String> {
        val map = HashMap<String, String>()
        for (e in sorted) {
            // Entries without thread ids add nothing. Walking newest first with putIfAbsent keeps
            // the newest message's root for each account and plain subject.
            val root = e.th.firstOrNull() ?: continue
            map.putIfAbsent("${e.a}:${plainSubject(e.s)}", root)
        }
        return map
    }

    private fun conversationKey(
        e: Entry,
        cache: HashMap<String, String>,
        subjects: Map<String, String>,
    ): String {
        val roots = e.th
        if (roots.isEmpty()) {
            // Without thread ids a reply-shaped subject joins the thread with the
            // same plain subject; otherwise the message stands alone under its
            // Message-Id, or under its subject when it has none.
            if (e.s.contains(SUBJECT_NOISE)) subjects["${e.a}:${plainSubject(e.s)}"]?.let { return it }
            // The "s:" prefix keeps subject keys apart from Message-Id keys.
            return e.mid.ifEmpty { "s:${e.a}:${plainSubject(e.s)}" }
        }
        // The cache maps a first thread id to its resolved key, so one conversations() pass
        // resolves each root only once. Example: B has th = [A] and A is held with th = [R], so B
        // groups under R. If A is not held, B groups under A itself.
        var best = cache[roots.first()]
        if (best == null) {
            // One parent hop: when the first thread id is a message we hold,
            // fold onto that message's own first thread id.
            val root = roots.first()
            val parent = byMid[root]
            best = parent?.th?.firstOrNull() ?: root
            cache[root] = best
        }
        return best!!
    }

    /** Conversations over the filtered index, newest activity first. */
    @Synchronized
    fun conversations(filter: Filter = Filter(), limit: Int = 100): List<Conversation> {
        val cache = hashMapOf<String, String>()
        val subjects = subjectRoots()
        val groups = LinkedHashMap<String, MutableList<Entry>>()
        for (e in sorted) {
            if (!matches(e, filter)) continue
            val key = conversationKey(e, cache, subjects)
            if (key in ignored) continue
            // Once limit keys exist, new keys are skipped while known groups keep collecting.
            if (groups.size >= limit && key !in groups) continue
            groups.getOrPut(key) { mutableListOf() }.add(e)
        }
        return groups.entries.map { (k, v) ->
            Conversation(k, v.last().s, v.map { it.summary() })
        }
    }

    /** Every message of the same conversation in this account, across folders. */
    @Synchronized
    fun thread(m: MessageSummary): List<MessageSummary> {
        val cache = hashMapOf<String, String>()
        val subjects = subjectRoots()
        // The key comes from the given summary rather than the stored copy, so an unindexed
        // message still finds its thread.
        val key = conversationKey(Entry.of(m, ""), cache, subjects)
        // Locked mail joins only when the opened message is itself locked.
        val viewerOwnsLocked = LOCKED.equals(m.folder, ignoreCase = true)
        // Every entry in the index is scanned, and one shared cache keeps repeated root lookups
        // cheap.
        return sorted.filter {
            it.a == m.accountId
                && (viewerOwnsLocked || !isLocked(it))
                && conversationKey(it, cache, subjects) == key
        }.map { it.summary() }
    }

    private fun isLocked(e: Entry) = e.o.equals(LOCKED, ignoreCase = true)

    // ── Persistence ──────────────────────────────────────────────────────

    @Synchronized
    fun snapshot(): Snapshot = Snapshot(
        sorted, pinned.toSet(), categories.mapValues { it.value.toList() }, focusedSenders.toMap(),
        ignored.toSet(), snoozed.toMap(),
    )

    fun flush() {
        // The snapshot is taken under the lock but saved outside it, so slow I/O does not block
        // readers or writers.
        val s = synchronized(this) {
            if (!dirty) return
            // Clearing before the save means a mutation made during the write sets dirty again and
            // is picked up by the next flush.
            dirty = false
            snapshot()
        }
        try {
            save(zip(json.encodeToString(Snapshot.serializer(), s)))
        } catch (_: Throwable) {
            dirty = true // it was never written - remember that
        }
    }
}
