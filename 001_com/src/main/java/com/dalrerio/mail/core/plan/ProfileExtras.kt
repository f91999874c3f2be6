/*
 * Keeps a business's certificates, insurance, class society, parties and contacts as entries in
 * the "PD" register of a RecordChain. save checks an item and either appends a new entry or amends
 * the latest entry with the same id. remove amends with a "removed" marker instead of deleting, so
 * history keeps every version. all reduces the register to the latest entry per id, hides removed
 * ones and sorts them, and forShip and followUps both build on it, the latter turning expiry dates
 * into renewal reminders.
 */
package com.dalrerio.mail.core.plan

import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry
import com.dalrerio.mail.core.text.Words
import java.util.Locale

/**
 * The papers and people that sit around a business: certificates and their expiry, insurance,
 * the class society, the parties and key contacts. Kept in the "PD" register of the record chain,
 * with follow-ups for anything about to lapse.
 */
class ProfileExtras(private val chain: RecordChain) {

    /**
     * hasExpiry decides whether save demands an expiry date. The constant order is the first sort
     * key in all(), and the constant name is what gets stored, so renaming a constant makes old
     * entries read back as PARTY.
     */
    enum class Kind(val label: String, val hasExpiry: Boolean) {
        CERTIFICATE("Certificate", true),
        INSURANCE("Insurance (P&I, hull and machinery)", true),
        CLASS("Class society", false),
        PARTY("Party (owner, charterer, agent, auditor)", false),
        CONTACT("Emergency or key contact", false),
        ;

        /** The label worded for a shipping profile, or for one without ships. */
        fun labelFor(shipping: Boolean): String = if (shipping) label else when (this) {
            CERTIFICATE -> "Certificate or licence"
            INSURANCE -> "Insurance"
            CLASS -> "Inspection or accreditation body"
            PARTY -> "Party (owner, landlord, supplier, auditor)"
            // A contact keeps the same wording in both kinds of profile.
            CONTACT -> label
        }
    }

    /**
     * An expires of 0 means no expiry date; followUps skips such items.
     */
    data class Item(
        val id: String,
        val kind: Kind,
        val name: String,
        val number: String,
        val party: String,
        val email: String,
        val expires: Long,
        val notes: String,
        val updatedBy: String,
        val updatedAt: Long,
        /** The ship this belongs to, or empty when it belongs to no ship. */
        val ship: String = "",
    )

    /** An item that is expiring soon or has already expired. */
    data class FollowUp(val itemId: String, val text: String, val dueAt: Long, val daysLeft: Int, val overdue: Boolean)

    /**
     * A missing or unknown kind falls back to PARTY, and a missing or non-numeric expiry reads as
     * 0, so damaged entries still load.
     */
    private fun of(e: RecordEntry): Item = Item(
        id = e.id,
        kind = runCatching { Kind.valueOf(e.data["kind"].orEmpty()) }.getOrDefault(Kind.PARTY),
        name = e.data["name"].orEmpty(),
        number = e.data["number"].orEmpty(),
        party = e.data["party"].orEmpty(),
        email = e.data["email"].orEmpty(),
        expires = e.data["expires"]?.toLongOrNull() ?: 0L,
        notes = e.data["notes"].orEmpty(),
        updatedBy = e.by,
        updatedAt = e.at,
        ship = e.data["ship"].orEmpty(),
    )

    /**
     * What normally belongs on a list like this for the given profile, offered as suggestions.
     */
    fun suggestions(profile: Profile): List<Pair<Kind, String>> {
        // Only three profiles have a tailored list; every other profile gets the general business
        // list.
        return when (profile) {
            Profile.PERSONAL -> listOf(
                Kind.CERTIFICATE to "Certificate of competency",
                Kind.CERTIFICATE to "Passport",
                Kind.CERTIFICATE to "Seaman's book",
            )
            Profile.VESSEL -> listOf(
                Kind.CERTIFICATE to "Safety Management Certificate (SMC)",
                Kind.CERTIFICATE to "International Ship Security Certificate (ISSC)",
                Kind.CERTIFICATE to "Safety Equipment Certificate",
                Kind.CERTIFICATE to "IOPP Certificate",
                Kind.CERTIFICATE to "Load Line Certificate",
                Kind.CERTIFICATE to "Safety Radio Certificate",
                Kind.CERTIFICATE to "Ship Sanitation Control Certificate",
                Kind.INSURANCE to "P&I entry",
                Kind.CLASS to "Class society",
                Kind.PARTY to "Owners",
                Kind.PARTY to "Charterers",
                Kind.PARTY to "Agents at next port",
            )
            Profile.SHIP_MANAGEMENT -> listOf(
                Kind.CERTIFICATE to "Document of Compliance (DOC)",
                Kind.CERTIFICATE to "ISO 9001 / 14001 / 45001",
                Kind.CERTIFICATE to "MLC recruitment licence",
                Kind.INSURANCE to "P&I club",
                Kind.PARTY to "Owners",
                Kind.PARTY to "External auditor",
                Kind.CONTACT to "Emergency response provider",
            )
            else -> listOf(
                Kind.CERTIFICATE to "Trade licence",
                Kind.INSURANCE to "Business insurance",
                Kind.PARTY to "Auditor",
                Kind.PARTY to "Bank",
            )
        }
    }

    fun save(by: String, item: Item): Item {
        require(item.name.isNotBlank()) { "Give it a name" }
        require(item.email.isBlank() || item.email.trim().matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
            "Not an email address"
        }
        // Only kinds with hasExpiry need a positive expiry.
        require(!item.kind.hasExpiry || item.expires > 0) {
            "A ${item.kind.label.lowercase(Locale.ROOT)} needs its expiry date"
        }
        // Text is trimmed and notes are capped at 1000 characters. The "ship" key is left out when
        // blank, and of() reads a missing key back as empty.
        val data = mapOf(
            "kind" to item.kind.name,
            "name" to item.name.trim(),
            "number" to item.number.trim(),
            "party" to item.party.trim(),
            "email" to item.email.trim(),
            "expires" to item.expires.toString(),
            "notes" to item.notes.trim().take(1000),
        ) + (if (item.ship.isBlank()) emptyMap() else mapOf("ship" to item.ship.trim()))
        // The latest entry with the item's id is amended; with none, a new entry is appended, and
        // the returned Item takes its id from the stored entry.
        val prior = chain.register(REGISTER).lastOrNull { it.id == item.id }
        val entry = if (prior == null) chain.append(REGISTER, by, data)
        else chain.amend(prior, by, data)
        return of(entry)
    }

    fun remove(by: String, id: String) {
        // An unknown id does nothing. The entry's data is kept, so history still shows it.
        val prior = chain.register(REGISTER).lastOrNull { it.id == id } ?: return
        chain.amend(prior, by, prior.data + ("removed" to "yes"))
    }

    /**
     * Takes the last entry for each id in register order and drops removed ones, then sorts by
     * Kind order and by name regardless of case.
     */
    fun all(): List<Item> = chain.register(REGISTER)
        .groupBy { it.id }
        .values
        .map { it.last() }
        .filter { it.data["removed"] != "yes" }
        .map { of(it) }
        .sortedWith(compareBy({ it.kind.ordinal }, { it.name.lowercase(Locale.ROOT) }))

    /** The items attached to the given ship. */
    fun forShip(shipId: String): List<Item> = all().filter { it.ship == shipId }

    /**
     * Includes every version, including the one carrying the removal marker.
     */
    fun history(id: String): List<RecordEntry> = chain.register(REGISTER).filter { it.id == id }

    /**
     * What has run out or runs out within [aheadDays], soonest first.
     *
     * [shipName] turns a ship id into a name, which is put in front of the item's name when both
     * the ship id and the name are non-blank.
     */
    fun followUps(now: Long, aheadDays: Int = 60, shipName: (String) -> String = { "" }): List<FollowUp> = all()
        .filter { it.expires > 0 }
        .mapNotNull { item ->
            val ship = shipName(item.ship).takeIf { item.ship.isNotBlank() && it.isNotBlank() }
            // The ship prefix goes only into the reminder text; the stored name is unchanged.
            val titled = if (ship != null) item.copy(name = "$ship: ${item.name}") else item
            // floorDiv rounds down, so an item that expired one hour ago gives -1 and counts as
            // overdue, and one due in 10.5 days gives 10. Sorting by daysLeft puts the most
            // overdue first.
            val days = Math.floorDiv(titled.expires - now, DAY).toInt()
            when {
                days < 0 -> FollowUp(
                    titled.id,
                    "${titled.name} expired ${Words.n(-days, "day")} ago. Renew it or record the new date.",
                    titled.expires, days, overdue = true,
                )
                // dueAt is the day the reminder window opened: the expiry minus aheadDays days. A
                // daysLeft of 0 means it expires later today and is not yet overdue.
                days <= aheadDays -> FollowUp(
                    titled.id,
                    "${titled.name} expires in ${Words.n(days, "day")}. Start the renewal.",
                    titled.expires - aheadDays * DAY, days, overdue = false,
                )
                else -> null
            }
        }
        .sortedBy { it.daysLeft }

    companion object {
        /**
         * Entries are found by this name, so changing it detaches every stored item.
         */
        const val REGISTER = "PD"
        /**
         * Milliseconds in a day, so expires and now are both in milliseconds.
         */
        private const val DAY = 86_400_000L
    }
}
