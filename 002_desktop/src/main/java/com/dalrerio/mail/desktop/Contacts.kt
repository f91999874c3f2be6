package com.dalrerio.mail.desktop

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * An address book learned from the addresses seen in mail headers, ranked by how often and how
 * recently they come up, and queried for matches as an address is typed. Stored through the app cipher.
 */
object Contacts {
    @Serializable data class Person(val address: String, val name: String = "", val uses: Int = 0, val last: Long = 0)

    private fun file() = File(AppData.dir, "contacts.json")

    private val json = Json { ignoreUnknownKeys = true }

    private var people: MutableMap<String, Person> = load()

    /**
     * A missing file, a null read or unreadable JSON all start an empty book; a repeated address
     * keeps its last entry.
     */
    private fun load(): MutableMap<String, Person> = try {
        json.decodeFromString(ListSerializer(Person.serializer()), AppData.cipher.readText(file())!!)
            .associateBy { it.address }.toMutableMap()
    } catch (_: Throwable) {
        mutableMapOf()
    }

    /** Note any addresses in [raw] (a `to`/`cc` header) the user has just seen or used. */
    @Synchronized
    fun seen(raw: String, now: Long = System.currentTimeMillis()) {
        for ((name, addr) in split(raw)) {
            val existing = people[addr]
            // A blank name never replaces one already learned, and every sighting adds one use.
            people[addr] = Person(
                addr,
                name = if (name.isNotBlank()) name else existing?.name.orEmpty(),
                uses = (existing?.uses ?: 0) + 1,
                last = now,
            )
        }
        // Write failures are ignored, so the in-memory book can run ahead of the file.
        runCatching {
            AppData.cipher.writeText(file(), json.encodeToString(ListSerializer(Person.serializer()), people.values.toList()))
        }
    }

    /** Whether [address] has been seen before. */
    @Synchronized
    fun known(address: String): Boolean = address.trim().lowercase() in people

    /** The best suggestions for what's being typed into an address field - by name or begun address. */
    @Synchronized
    fun suggest(typed: String, n: Int = 6): List<Person> {
        val q = typed.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        return people.values
            .filter { it.address.startsWith(q) || it.name.lowercase().split(' ').any { w -> w.startsWith(q) } }
            .sortedWith(compareByDescending<Person> { it.uses }.thenByDescending { it.last })
            .take(n)
    }

    /** Split a comma/semicolon list of address headers into (name, address) pairs. */
    fun split(raw: String): List<Pair<String, String>> = raw.split(',', ';').mapNotNull { piece ->
        val token = piece.trim()
        val address = Regex("<([^>]+)>").find(token)?.groupValues?.get(1) ?: token
        val name = if (token.contains('<')) token.substringBefore('<').trim().trim('"') else ""
        val a = address.trim().lowercase()
        // Pieces without an @, or with a space inside, are dropped.
        if ("@" in a && " " !in a) name to a else null
    }
}
