package com.dalrerio.mail.core.people

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.net.GroupInfo
import com.dalrerio.mail.core.net.MemberInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * The address book: contacts learned from mail and from the network people
 * directory, plus contact groups. Kept as one JSON snapshot, read through
 * [load] and written through [save].
 */
class ContactBook(
    private val load: () -> ByteArray? = { null },
    private val save: (ByteArray) -> Unit = {},
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val byId = LinkedHashMap<String, Contact>()
    private val groupList = mutableListOf<ContactGroup>()

    @Serializable
    private data class Snapshot(
        val contacts: List<Contact> = emptyList(),
        val groups: List<ContactGroup> = emptyList(),
    )

    init {
        // Any failure to read or decode the snapshot, including malformed JSON, leaves the book
        // empty instead of throwing, and a null from load does the same.
        runCatching { load()?.let { json.decodeFromString<Snapshot>(it.decodeToString()) } }
            .getOrNull()?.let { snap ->
                snap.contacts.forEach { byId[it.id] = it }
                groupList += snap.groups
            }
    }

    @Synchronized fun all(): List<Contact> =
        byId.values.sortedWith(compareByDescending<Contact> { it.favourite }
            .thenBy { it.name.lowercase().ifEmpty { it.email } })

    @Synchronized fun get(id: String): Contact? = byId[id]

    @Synchronized fun byEmail(address: String): Contact? {
        val a = address.trim().lowercase()
        return byId.values.firstOrNull { a in it.emails }
    }

    @Synchronized fun groups(): List<ContactGroup> =
        groupList.sortedBy { it.name.lowercase() }

    @Synchronized fun group(name: String): ContactGroup? =
        groupList.find { it.name.equals(name, ignoreCase = true) }

    // ---- editing ----------------------------------------------------------

    @Synchronized fun save(c: Contact): Contact {
        val id = c.id.ifBlank { UUID.randomUUID().toString() }
        val emails = c.emails.map { it.trim().lowercase() }.filter { it.contains('@') }.distinct()
        // created keeps the stored contact's time; a new contact gets the current time.
        val saved = c.copy(id = id, emails = emails, created = byId[id]?.created ?: System.currentTimeMillis())
        byId[id] = saved
        flush()
        return saved
    }

    @Synchronized fun delete(id: String) {
        byId.remove(id)
        flush()
    }

    @Synchronized fun saveGroup(g: ContactGroup) {
        // Group names are unique ignoring case; this replaces any same-named group whatever its
        // source.
        groupList.removeAll { it.name.equals(g.name, ignoreCase = true) }
        groupList += g.copy(members = g.members.map { it.trim().lowercase() }.distinct())
        flush()
    }

    @Synchronized fun deleteGroup(name: String) {
        groupList.removeAll { it.name.equals(name, ignoreCase = true) }
        flush()
    }

    /** Member addresses of a group, or empty. */
    @Synchronized fun expand(groupName: String): List<String> =
        group(groupName)?.members ?: emptyList()

    /** Search: every word must appear somewhere in the contact's text. */
    @Synchronized fun search(text: String): List<Contact> {
        val words = text.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return all()
        return all().filter { c ->
            val hay = (listOf(c.name, c.company, c.role, c.place) + c.emails + c.groups)
                .joinToString(" ").lowercase()
            // This is a substring test, so "an" matches "Joanna".
            words.all { it in hay }
        }
    }

    /**
     * Autocomplete for recipient fields.
     *
     * Matches the name, any address, or the company. Matching groups come
     * first, then people as `Name <address>` (or the bare address when the
     * name is blank), favourites and most recent first.
     */
    @Synchronized fun suggest(prefix: String, limit: Int = 8): List<String> {
        val p = prefix.trim().lowercase()
        if (p.isEmpty()) return emptyList()
        val people = byId.values
            .filter { c ->
                c.name.lowercase().contains(p) ||
                    c.emails.any { it.contains(p) } ||
                    c.company.lowercase().contains(p)
            }
            .sortedWith(compareByDescending<Contact> { it.favourite }.thenByDescending { it.lastContact })
            .flatMap { c ->
                c.emails.map { e -> c.copy(emails = listOf(e)).mailbox }
            }
        val groupHits = groupList
            .filter { it.name.lowercase().contains(p) }
            .map { "${it.name} (group, ${it.members.size})" }
        // Groups come first, so enough matching groups can push every person past the limit.
        // Duplicates are removed before the cut.
        return (groupHits + people).distinct().take(limit)
    }

    // ---- learning ---------------------------------------------------------

    /** Remember the sender of a message. */
    @Synchronized fun learn(m: MessageSummary) {
        val a = m.fromAddress.lowercase()
        if (a.isEmpty() || m.bulk) return
        val name = m.from.substringBefore('<').trim().trim('"')
        val existing = byEmail(a)
        if (existing == null) {
            byId.getOrPut("mail:$a") {
                Contact(id = "mail:$a", name = name.takeIf { !it.contains('@') } ?: "",
                    emails = listOf(a), source = "recent",
                    lastContact = m.date, created = m.date)
            }
        } else if (m.date > existing.lastContact) {
            byId[existing.id] = existing.copy(lastContact = m.date)
        }
        // No write here; the flag lets flushIfDirty save once after a batch of messages rather
        // than once per message.
        dirty = true
        // the caller flushes
    }

    private var dirty = false

    /** Count who you actually wrote to: learn every address in a recipient list. */
    @Synchronized fun learnRecipients(raw: String, at: Long = System.currentTimeMillis()) {
        for (part in raw.split(',', ';')) {
            val t = part.trim()
            val addr = Regex("<([^>]+)>").find(t)?.groupValues?.get(1) ?: t
            val a = addr.trim().lowercase()
            // Skips parts that are not a single address, such as a bare name.
            if (!a.contains('@') || a.contains(' ')) continue
            // The case-insensitive match can occur anywhere in the address, so any address
            // containing "bounce" is skipped as well.
            if (NOREPLY.containsMatchIn(a)) continue          // never harvest no-reply addresses
            val name = if (t.contains('<')) t.substringBefore('<').trim().trim('"') else ""
            val existing = byEmail(a)
            if (existing == null) {
                byId["mail:$a"] = Contact(id = "mail:$a", name = name, emails = listOf(a),
                    source = "recent", lastContact = at, created = at)
            } else {
                // Keep the existing name; fill it in only when it is blank.
                val better = if (existing.name.isBlank()) name else existing.name
                // maxOf keeps an older timestamp from moving lastContact backwards.
                byId[existing.id] = existing.copy(name = better, lastContact = maxOf(existing.lastContact, at))
            }
        }
        flush()
    }

    private companion object {
        val NOREPLY = Regex("(?i)no-?reply|do-?not-?reply|mailer-daemon|bounce")
    }

    // ---- people directory mirror ------------------------------------------

    /** Replace the network-sourced contacts and groups with the given
     *  directory listing. */
    @Synchronized fun mirrorDirectory(
        members: List<MemberInfo>, groups: List<GroupInfo>,
        domain: String, place: String,
    ) {
        // The network contacts' ids and created times are collected before removal, so the map is
        // not changed while its values are being iterated and a synced contact keeps its created
        // time. Contacts from mail or manual entry are left alone.
        val was = byId.values.filter { it.source == "network" }.associate { it.id to it.created }
        was.keys.forEach { byId.remove(it) }
        groupList.removeAll { it.source == "network" }
        members.forEach { mi ->
            val addr = if (mi.loginId.contains('@')) mi.loginId.lowercase()
                else "${mi.loginId.lowercase()}@$domain"
            // The "net:" prefix keeps directory entries apart from "mail:" ones, so one address
            // can live in both. byEmail then returns whichever comes first in insertion order.
            byId["net:$addr"] = Contact(
                id = "net:$addr",
                name = mi.name, emails = listOf(addr),
                role = mi.role.name.lowercase().replaceFirstChar { it.uppercase() },
                place = place, notes = mi.presence,
                source = "network", created = was["net:$addr"] ?: System.currentTimeMillis(),
            )
        }
        groups.forEach { g ->
            groupList += ContactGroup(
                name = g.name,
                members = g.members.map { m ->
                    if (m.contains('@')) m.lowercase() else "${m.lowercase()}@$domain"
                },
                source = "network",
            )
        }
        flush()
    }

    @Synchronized fun flush() {
        dirty = false
        save.invoke(json.encodeToString(Snapshot(byId.values.toList(), groupList.toList())).encodeToByteArray())
    }

    /** Write only if something was learned since the last write. */
    @Synchronized fun flushIfDirty() { if (dirty) flush() }

    // ---- vCard + CSV ------------------------------------------------------

    @Synchronized fun vcards(): String = all().joinToString("") { c ->
        buildString {
            append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            append("FN:").append(c.name.ifEmpty { c.email }).append("\r\n")
            c.emails.forEach { append("EMAIL:").append(it).append("\r\n") }
            c.phones.forEach { append("TEL:").append(it).append("\r\n") }
            if (c.company.isNotEmpty()) append("ORG:").append(c.company).append("\r\n")
            if (c.role.isNotEmpty()) append("TITLE:").append(c.role).append("\r\n")
            // Newlines become a literal \n, which parseVcards turns back into newlines for NOTE.
            if (c.notes.isNotEmpty()) append("NOTE:").append(c.notes.replace("\n", "\\n")).append("\r\n")
            append("END:VCARD\r\n")
        }
    }

    /**
     * Import a contact file, auto-detecting the format: vCard when the text
     * contains `BEGIN:VCARD`, CSV otherwise.
     */
    fun parseContactFile(text: String): List<Contact> =
        if (text.contains("BEGIN:VCARD", ignoreCase = true)) parseVcards(text) else parseCsv(text)

    /**
     * Contacts CSV → contacts.
     *
     * A leading UTF-8 BOM is stripped so the first header still matches, and
     * columns are found by header name, never by position. Both the
     * `Given Name`/`Family Name` headers and the `First Name`/`Last Name`
     * headers are accepted.
     */
    fun parseCsv(text: String): List<Contact> {
        val rows = Csv.rows(text.removePrefix("\uFEFF"))
        // A header row plus at least one data row is needed.
        if (rows.size < 2) return emptyList()
        val head = rows.first().map { it.trim().lowercase() }
        // Returns the index of the first listed header that exists, tried in argument order.
        fun col(vararg names: String): Int? = names.map { head.indexOf(it) }.firstOrNull { it >= 0 }

        val first = col("first name", "given name")
        val middle = col("middle name", "additional name")
        val last = col("last name", "family name", "surname")
        val full = col("name", "display name", "full name")
        // There can be several email and phone columns.
        val emails = columns(head) { it.isEmailHeader() }
        val phones = columns(head) { it.isPhoneHeader() }
        val company = col("company", "organization name", "organization 1 - name", "organisation")
        val title = col("job title", "organization title", "organization 1 - title", "title", "position")
        val notes = col("notes")

        return rows.drop(1).mapNotNull { r ->
            fun at(i: Int?): String = i?.let { r.getOrNull(it) }?.trim().orEmpty()
            // Each cell is split on " ::: ", then entries with a space or without '@' are dropped.
            val addrs = emails.map { at(it).lowercase() }
                .flatMap { it.split(" ::: ") }          // multiple values in one cell are joined with ' ::: '
                .map { it.trim() }.filter { it.contains('@') && !it.contains(' ') }.distinct()
            // A full-name column wins; otherwise first, middle and last are joined, skipping
            // blanks.
            val name = at(full).ifEmpty {
                listOf(first, middle, last).map(::at).filter { it.isNotEmpty() }.joinToString(" ")
            }
            // Rows with neither address nor name are skipped.
            if (addrs.isEmpty() && name.isEmpty()) return@mapNotNull null
            Contact(
                name = name,
                emails = addrs,
                phones = phones.map { at(it) }
                    .flatMap { it.split(" ::: ") }.map { it.trim() }.filter { it.isNotEmpty() }.distinct(),
                company = at(company),
                role = at(title),
                notes = at(notes),
            )
        }
    }

    /** Header names taken as an email column. */
    private fun String.isEmailHeader(): Boolean =
        this == "email" || this == "e-mail" || this == "email address" || this == "e-mail address" ||
            matches(Regex("e-?mail \\d+ (address|- value)")) || matches(Regex("e-?mail \\d+"))

    /** Header names taken as a phone column. */
    private fun String.isPhoneHeader(): Boolean =
        this in setOf("phone", "mobile", "mobile phone", "business phone", "home phone",
            "primary phone", "company main phone") ||
            matches(Regex("phone \\d+ - value"))

    private fun columns(head: List<String>, pred: (String) -> Boolean): List<Int> =
        head.indices.filter { pred(head[it]) }

    fun parseVcards(text: String): List<Contact> {
        val out = mutableListOf<Contact>()
        var cur: Contact? = null
        // Folded lines are unfolded first: a line starting with a space or tab is joined onto the
        // previous one without that whitespace.
        text.replace("\r\n", "\n").replace(Regex("\n[ \t]"), "").split('\n').forEach { raw ->
            val line = raw.trim()
            val key = line.substringBefore(':').substringBefore(';').uppercase()
            val value = line.substringAfter(':', "")
            when (key) {
                "BEGIN" -> if (value.equals("VCARD", true)) cur = Contact()
                "END" -> { cur?.let { if (it.emails.isNotEmpty() || it.name.isNotEmpty()) out += it }; cur = null }
                "FN" -> cur = cur?.copy(name = value)
                "N" -> if (cur?.name.isNullOrEmpty()) {
                    val p = value.split(';')
                    // N is Family;Given;..., so "Lee;Ann" becomes "Ann Lee". It only applies while
                    // FN is unset, and a later FN still overwrites it.
                    cur = cur?.copy(name = listOfNotNull(p.getOrNull(1), p.getOrNull(0)).joinToString(" ").trim())
                }
                "EMAIL" -> cur = cur?.let { it.copy(emails = it.emails + value.lowercase()) }
                "TEL" -> cur = cur?.let { it.copy(phones = it.phones + value) }
                "ORG" -> cur = cur?.copy(company = value.substringBefore(';'))
                "TITLE" -> cur = cur?.copy(role = value)
                "NOTE" -> cur = cur?.copy(notes = value.replace("\\n", "\n"))
            }
        }
        return out
    }
}
