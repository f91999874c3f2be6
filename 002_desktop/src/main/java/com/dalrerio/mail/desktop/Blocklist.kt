package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.sanctions.ListSource
import com.dalrerio.mail.core.sanctions.Listed
import com.dalrerio.mail.core.sanctions.PartyType
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The company's own blocklist. Entries are kept encrypted in
 * blocklist.json and mirrored into the sanctions store as
 * [ListSource.COMPANY] parties, so screening picks them up.
 *
 * On a member machine the list is the copy the hub last pushed.
 */
object Blocklist {

    @Serializable
    data class Entry(
        val id: String,
        val name: String,
        val type: PartyType = PartyType.ENTITY,
        val imo: String = "",
        val domain: String = "",
        val reason: String = "",
        val by: String = "",
        val at: Long = 0,
    )

    /**
     * Unknown keys are skipped on load, and every field, defaults too, is written on save.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val file get() = File(AppData.dir, "blocklist.json")

    fun entries(): List<Entry> {
        // A missing or unreadable file counts as an empty list, so the next add or remove saves
        // over it with only what it keeps.
        val text = AppData.cipher.readText(file) ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(Entry.serializer()),
                text,
            )
        }.getOrNull() ?: emptyList()
    }

    /** True when this machine runs as a member, so its list comes from the hub. */
    val fromHub get() = Net.mode == Net.Mode.MEMBER

    private fun save(list: List<Entry>) {
        AppData.cipher.writeText(
            file,
            json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(Entry.serializer()), list),
        )
        apply(list)
    }

    /** Reflect the list into the screening source, replacing the old company set. */
    private fun apply(list: List<Entry>) {
        // Replace swaps the whole company set, so entries left out of the list also leave
        // screening.
        Sanctions.store.replace(ListSource.COMPANY, "", "") { put ->
            list.forEach { e ->
                put(
                    Listed(
                        source = ListSource.COMPANY,
                        id = e.id,
                        type = e.type,
                        name = e.name,
                        imo = e.imo,
                        domains = listOfNotNull(e.domain.ifBlank { null }),
                        remarks = e.reason,
                    ),
                )
            }
        }
    }

    /**
     * Adds a party to the blocklist and writes a screening record of the act.
     * Name and reason must not be blank.
     */
    fun add(
        name: String,
        type: PartyType,
        imo: String,
        domain: String,
        reason: String,
        by: String,
    ) {
        require(name.isNotBlank()) { "Give the party's name" }
        require(reason.isNotBlank()) { "Say why: the reason goes in every screening record" }

        // The id is "B" plus the clock in base 36 upper case, so 36 ms gives "B10". Two adds in
        // the same millisecond share an id, and remove then drops both.
        val id = "B" + System.currentTimeMillis().toString(36).uppercase()
        val entry = Entry(
            id = id,
            name = name.trim(),
            type = type,
            imo = imo.filter { it.isDigit() },
            domain = domain.trim().lowercase().removePrefix("@"),
            reason = reason.trim(),
            by = by,
            at = System.currentTimeMillis(),
        )
        save(entries() + entry)

        // Screening record of the act; a failure to write it is ignored.
        runCatching {
            AppData.records.append(
                register = "SC",
                by = by,
                data = mapOf(
                    "event" to "Company blocklist: party added",
                    "name" to name.trim(),
                    "reason" to reason.trim(),
                ),
            )
        }
        Company.changed()
    }

    fun remove(id: String, by: String) {
        // An unknown id returns without a record or change notice.
        val e = entries().firstOrNull { it.id == id } ?: return
        save(entries().filterNot { it.id == id })
        runCatching {
            AppData.records.append(
                register = "SC", by = by,
                data = mapOf("event" to "Company blocklist: party removed", "name" to e.name),
            )
        }
        Company.changed()
    }

    /** Stores and applies the list the hub pushed. */
    fun applyFromHub(list: List<Entry>) {
        // The hub's list is stored and applied with no screening record and no change notice.
        AppData.cipher.writeText(
            file,
            json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(Entry.serializer()), list),
        )
        apply(list)
    }
}
