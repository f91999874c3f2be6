package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.records.RecordChain
import com.dalrerio.mail.core.records.RecordEntry
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json

/**
 * The company licence register: customers, licences, seat lines, issued files, vessels and
 * revocations, each kept in its own register of the records chain. An id's first entry gives
 * when and by whom it was opened, its last entry gives the current data.
 *
 *  - `EMC` customers.
 *  - `EM` licences. Once issued, the payload carries the whole signed [CompanyLicence.Body].
 *  - `EMS` seat lines: one per change of seats, with the money and invoice on that change.
 *  - `EMF` files: one per licence file sent, with its sequence number, dates, checksum and
 *    where it went.
 *  - `EMV` vessels, looked up by IMO.
 *  - `EMR` revocations.
 */
class LicenceRegister(
    private val chain: RecordChain,
    private val startAfter: () -> Long = { 0 },
) {
    /** One seat line: a change of seats on a licence and the money on it. */
    data class SeatLine(
        val id: String,
        val licence: String,
        val at: Long,
        val type: String,
        val product: String,
        val quantity: Int,
        val seatsAfter: Int,
        val months: Int,
        val price: String,
        /** Invoice number, at most 16 characters. */
        val invoice: String,
        val invoiceDate: String,
        val payment: String,
        val seq: Int,
    )

    data class Customer(
        val id: String,
        val name: String,
        val contact: String,
        val email: String,
        val address: String,
        val country: String,
        val state: String,
        val gstin: String,
        val note: String,
    )

    data class Licence(
        val id: String,
        val customerId: String,
        val createdAt: Long,
        val by: String,
        /** "active" once issued and not revoked, "revoked" after, "draft" before issue. */
        val status: String,
        /** The signed body, if the licence has been issued. */
        val body: CompanyLicence.Body?,
        val history: List<RecordEntry>,
    ) {
        val customer: String get() = body?.customer.orEmpty()
        val until: Long get() = body?.until ?: 0
        /**
         * True when until is 0 or less, so a draft with no body also reads as perpetual.
         */
        val perpetual: Boolean get() = (body?.until ?: 0) <= 0
        /**
         * Needs both the active status and a decoded body.
         */
        val active: Boolean get() = status == LicenceRegister.ACTIVE && body != null
        fun daysLeft(now: Long): Long = body?.daysLeft(now) ?: 0
    }

    /** One licence file sent to a customer. */
    data class FileIssued(
        val id: String,
        val licence: String,
        val seq: Int,
        val issued: Long,
        val until: Long,
        /** SHA-256 of the trimmed licence text. */
        val sha256: String,
        val channel: String,
        /** Where it was sent. */
        val sentTo: String,
    )

    /** The billing details of one order line. */
    data class Money(
        val price: String = "",
        val invoice: String = "",
        val invoiceDate: String = "",
        val payment: String = "",
        val months: Int = 0,
    )

    // Seat lines store the enum name, not the label.
    enum class LineType(val label: String) {
        NEW("New"), TOPUP("Top-up"), RENEWAL("Renewal"), UPGRADE("Upgrade"), CHANGE("Change")
    }

    /** A vessel, looked up by IMO. */
    data class Vessel(
        val id: String,
        val imo: String,
        val name: String,
        val flag: String,
        val owner: String,
        val manager: String,
        val history: List<RecordEntry>,
    )

    /** Record a new customer. */
    fun addCustomer(c: Customer, by: String): Customer {
        val entry = chain.append(CUSTOMERS, by, customerData(c))
        /**
         * customerOf returns non-null for any non-empty list.
         */
        return customerOf(listOf(entry))!!
    }

    /** Update a customer that already exists under the supplied id. */
    fun updateCustomer(c: Customer, by: String): Customer {
        // Amends the newest entry of that id, and throws IllegalArgumentException when the id is
        // unknown.
        val last = chain.register(CUSTOMERS).lastOrNull { it.id == c.id }
            ?: throw IllegalArgumentException("No customer ${c.id}")
        chain.amend(last, by, customerData(c))
        return customer(c.id)!!
    }

    // Ordered by name, ignoring case, after taking the newest entry per id.
    fun customers(): List<Customer> =
        chain.register(CUSTOMERS).groupBy { it.id }.values.mapNotNull(::customerOf)
            .sortedBy { it.name.lowercase() }

    fun customer(id: String): Customer? = customerOf(chain.register(CUSTOMERS).filter { it.id == id })

    private fun customerData(c: Customer): Map<String, String> = mapOf(
        "name" to c.name.clean(), "contact" to c.contact.clean(), "email" to c.email.clean(),
        "address" to c.address.clean(), "country" to c.country.clean(),
        "state" to c.state.clean(),
        // The GSTIN is stored upper-case.
        "gstin" to c.gstin.clean().uppercase(), "note" to c.note.clean(),
    )

    // The id and first entry come from the oldest entry, the data from the newest.
    private fun customerOf(entries: List<RecordEntry>): Customer? {
        if (entries.isEmpty()) return null
        val data = entries.last().data
        return Customer(
            id = entries.first().id,
            name = data["name"].orEmpty(),
            contact = data["contact"].orEmpty(),
            email = data["email"].orEmpty(),
            address = data["address"].orEmpty(),
            country = data["country"].orEmpty(),
            state = data["state"].orEmpty(),
            gstin = data["gstin"].orEmpty(),
            note = data["note"].orEmpty(),
        )
    }

    /**
     * Open a draft licence for a customer and return its id. Nothing is issued yet;
     * [recordIssue] later writes the signed body.
     */
    fun draft(customerId: String, by: String): String {
        val entry = chain.append(
            LICENCES, by,
            mapOf("customer" to customerId, "status" to DRAFT),
            startAfter() + 1,
        )
        return entry.id
    }

    /**
     * Is any domain, address or IMO of this [bind] already bound to a live licence of a
     * different customer? Returns a message naming the clash, or null.
     */
    fun clash(customerId: String, bind: CompanyLicence.Binding, now: Long): String? {
        // all() is newest first, so the message names the newest clashing licence.
        for (l in all()) {
            val b = l.body ?: continue
            // Drafts (no body), revoked licences and this customer's own licences never clash.
            if (l.customerId == customerId || l.status != ACTIVE) continue
            // A dated licence stops clashing only once now is past its grace end; a perpetual one
            // always counts.
            if (!b.perpetual && now > b.graceEnd) continue
            // Domains and addresses match case-insensitively, while the IMO must match exactly. A
            // blank IMO never clashes.
            val hits = (bind.domains.map { it.lowercase() }.intersect(
                b.bind.domains.map { it.lowercase() }.toSet(),
            ) + bind.addresses.map { it.lowercase() }.intersect(
                b.bind.addresses.map { it.lowercase() }.toSet(),
            ) + if (bind.imo.isNotBlank() && bind.imo == b.bind.imo) listOf("IMO ${bind.imo}") else emptyList())
            if (hits.isNotEmpty()) {
                return "${hits.joinToString(", ")} is already registered to ${b.customer} (${l.id})."
            }
        }
        return null
    }

    /**
     * Record that the licence was issued: the signed body on the licence, the file sent and
     * the seat line with its money.
     */
    fun recordIssue(
        body: CompanyLicence.Body, text: String, type: LineType, money: Money,
        channel: String, sentTo: String, by: String,
    ): Licence {
        val draft = chain.register(LICENCES).lastOrNull { it.id == body.licence }
            ?: throw IllegalArgumentException("No licence ${body.licence}")
        // Read before the amend below overwrites the body, so the seat line records the change
        // rather than the total. For example, 5 seats before and 8 now gives quantity 3 with
        // seatsAfter 8. A first issue has no earlier body, so quantity equals seats, and fewer
        // seats gives a negative quantity.
        val before = licence(body.licence)?.body
        chain.amend(
            draft, by, mapOf(
                "customer" to body.customerId, "status" to ACTIVE,
                "body" to json.encodeToString(CompanyLicence.Body.serializer(), body),
            ),
        )
        chain.append(
            FILES, by, mapOf(
                "licence" to body.licence, "seq" to body.seq.toString(),
                "issued" to body.issued.toString(), "until" to body.until.toString(),
                "sha256" to sha256(text), "channel" to channel.clean(),
                "sentTo" to sentTo.clean(),
            ),
        )
        chain.append(
            LINES, by, mapOf(
                "licence" to body.licence, "type" to type.name,
                "product" to body.spec.label,
                "quantity" to (body.seats - (before?.seats ?: 0)).toString(),
                "seatsAfter" to body.seats.toString(),
                "months" to money.months.toString(), "price" to money.price.clean(),
                "invoice" to money.invoice.clean().take(16),
                "invoiceDate" to money.invoiceDate.clean(),
                "payment" to money.payment.clean(), "seq" to body.seq.toString(),
            ),
        )
        // Open a vessel record for an IMO not seen before.
        if (body.bind.imo.isNotBlank() && vessel(body.bind.imo) == null) {
            addVessel(body.bind.imo, body.customer, "", body.customer, body.customer, by)
        }
        // The amend above guarantees an entry for this id.
        return licence(body.licence)!!
    }

    /**
     * Revoke one licence and record the reason and what replaced it.
     * Returns the revoked licence.
     */
    fun revoke(id: String, reason: String, replacedBy: String, by: String): Licence {
        val last = chain.register(LICENCES).lastOrNull { it.id == id }
            ?: throw IllegalArgumentException("No licence $id")
        // Copies the last entry's data so customer and body carry over and only status changes.
        // The "amends" key is not carried into the new entry.
        chain.amend(
            last, by,
            last.data - "amends" + ("status" to REVOKED),
        )
        chain.append(
            REVOCATIONS,
            by,
            mapOf(
                "licence" to id,
                "reason" to reason.clean(),
                "replacedBy" to replacedBy.clean(),
            ),
        )
        return licence(id)!!
    }

    /** Licence ids that have been revoked, in sorted order. */
    fun revokedIds(): Set<String> =
        chain.register(REVOCATIONS).mapTo(sortedSetOf<String>()) { it.data["licence"].orEmpty() }
            .filter { it.isNotEmpty() }.toSet()

    // One Licence per id, newest created first.
    fun all(): List<Licence> =
        chain.register(LICENCES).groupBy { it.id }.values.mapNotNull(::licenceOf)
            .sortedByDescending { it.createdAt }

    fun licence(id: String): Licence? = licenceOf(chain.register(LICENCES).filter { it.id == id })

    fun ofCustomer(customerId: String): List<Licence> = all().filter { it.customerId == customerId }

    /** The billing lines of one licence. */
    fun lines(licence: String): List<SeatLine> =
        chain.register(LINES).filter { it.data["licence"] == licence }.map { e ->
            val d = e.data
            SeatLine(
                e.id, licence, e.at, d["type"].orEmpty(), d["product"].orEmpty(),
                d["quantity"]?.toIntOrNull() ?: 0, d["seatsAfter"]?.toIntOrNull() ?: 0,
                d["months"]?.toIntOrNull() ?: 0, d["price"].orEmpty(), d["invoice"].orEmpty(),
                d["invoiceDate"].orEmpty(), d["payment"].orEmpty(), d["seq"]?.toIntOrNull() ?: 0,
            )
        }

    /** Every file sent for a licence. */
    fun files(licence: String): List<FileIssued> =
        chain.register(FILES).filter { it.data["licence"] == licence }.map { e ->
            val d = e.data
            FileIssued(
                e.id, licence, d["seq"]?.toIntOrNull() ?: 0, d["issued"]?.toLongOrNull() ?: e.at,
                d["until"]?.toLongOrNull() ?: 0, d["sha256"].orEmpty(), d["channel"].orEmpty(),
                d["sentTo"].orEmpty(),
            )
        }

    /**
     * Search licences by id, invoice number, customer and licence details; a blank query
     * returns everything.
     */
    fun search(query: String): List<Licence> {
        val q = query.trim().lowercase()
        // A query of only spaces also returns everything.
        if (q.isEmpty()) return all()
        // Any seat line whose invoice contains the query marks its licence, ignoring case.
        val invoiced = chain.register(LINES).filter {
            it.data["invoice"].orEmpty().lowercase().contains(q)
        }.mapTo(HashSet()) { it.data["licence"] }
        return all().filter { l ->
            val b = l.body
            // Each licence re-reads the customer register for its customer.
            l.id.lowercase().contains(q) || l.id in invoiced ||
                customer(l.customerId)?.let { c ->
                    listOf(c.name, c.contact, c.email, c.gstin).any { it.lowercase().contains(q) }
                } == true ||
                b != null && (listOf(b.customer, b.contact, b.plan, b.spec.label, b.bind.imo,
                    b.note).any { it.lowercase().contains(q) } ||
                    (b.bind.domains + b.bind.addresses).any { it.lowercase().contains(q) } ||
                    b.named.any { it.code.lowercase().contains(q) || it.label.lowercase().contains(q) })
        }
    }

    /** Live licences that lapse within [withinDays] days of [now], soonest first. */
    fun dueForRenewal(now: Long, withinDays: Int = 30): List<Licence> =
        all().filter { it.active && !it.perpetual && it.daysLeft(now) <= withinDays }
            .sortedBy { it.until }

    /** A renewal reminder, as a subject line and a body. */
    fun reminderMail(l: Licence, now: Long, seller: String): Pair<String, String> {
        val body = l.body ?: throw IllegalArgumentException("${l.id} was never issued")
        val days = body.daysLeft(now)
        // A licence ending today reads "ends in 0 days", and only exactly 1 is singular.
        val subject = "Eagle Mail licence ${l.id}: " + when {
            days < 0 -> "ended"
            else -> "ends in $days day" + if (days == 1L) "" else "s"
        }
        val text = "Dear ${body.customer},\n\n" +
            "Your Eagle Mail licence ${l.id} (${body.spec.label}, ${body.seats} seat" +
            "${if (body.seats == 1) "" else "s"}, ${body.bind.label}) " +
            when {
                days < 0 -> "ended on ${fmt(body.until)}."
                else -> "ends on ${fmt(body.until)}."
            } + "\n\nReply to this mail to renew. The renewed licence is one new file for " +
            "the Master's PC; nothing needs reinstalling.\n\n$seller"
        return subject to text
    }

    /** Record a vessel: IMO, name, flag, owner and manager. */
    fun addVessel(imo: String, name: String, flag: String, owner: String, manager: String, by: String): Vessel {
        // Throws IllegalArgumentException before anything is written.
        require(Imo.valid(imo)) { "IMO $imo fails the check digit" }
        val entry = chain.append(VESSELS, by,
            mapOf("imo" to imo, "name" to name.clean(), "flag" to flag.clean(),
                "owner" to owner.clean(), "manager" to manager.clean()))
        return vesselOf(listOf(entry))!!
    }

    /** Update an existing vessel; creates a new record if the IMO is not found. */
    fun updateVessel(imo: String, name: String, flag: String, owner: String, manager: String, by: String): Vessel {
        // Amends the newest entry with this IMO, or adds a vessel when none matches.
        val last = chain.register(VESSELS).lastOrNull { it.data["imo"] == imo }
            ?: return addVessel(imo, name, flag, owner, manager, by)
        chain.amend(last, by,
            mapOf("imo" to imo, "name" to name.clean(), "flag" to flag.clean(),
                "owner" to owner.clean(), "manager" to manager.clean()))
        return vessel(imo)!!
    }

    // Takes the id of the first entry carrying this IMO and returns every entry under that id as
    // history.
    fun vessel(imo: String): Vessel? =
        chain.register(VESSELS).filter { it.data["imo"] == imo }.let { entries ->
            if (entries.isEmpty()) null else vesselOf(chain.register(VESSELS).filter { it.id == entries.first().id })
        }

    // Returned in register order, unsorted.
    fun vessels(): List<Vessel> =
        chain.register(VESSELS).groupBy { it.id }.values.mapNotNull(::vesselOf)

    // createdAt and by come from the first entry, and status falls back to draft when missing.
    private fun licenceOf(entries: List<RecordEntry>): Licence? {
        if (entries.isEmpty()) return null
        val first = entries.first()
        val data = entries.last().data
        // A body that fails to decode reads as null, so the licence counts as not issued and never
        // active. Unknown keys in stored bodies are ignored.
        val body = data["body"]?.let { runCatching { json.decodeFromString(CompanyLicence.Body.serializer(), it) }.getOrNull() }
        return Licence(
            id = first.id,
            customerId = data["customer"].orEmpty(),
            createdAt = first.at,
            by = first.by,
            status = data["status"] ?: DRAFT,
            body = body,
            history = entries,
        )
    }

    private fun vesselOf(entries: List<RecordEntry>): Vessel? {
        if (entries.isEmpty()) return null
        val data = entries.last().data
        return Vessel(
            id = entries.first().id,
            imo = data["imo"].orEmpty(),
            name = data["name"].orEmpty(),
            flag = data["flag"].orEmpty(),
            owner = data["owner"].orEmpty(),
            manager = data["manager"].orEmpty(),
            history = entries,
        )
    }

    // Each run of tabs, CRs and line feeds becomes one space, then the result is trimmed and cut
    // to 300 characters. For example, "a\r\n b" becomes "a  b".
    private fun String.clean(): String =
        replace(Regex("[\\t\\r\\n]+"), " ").trim().take(300)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    companion object {
        /**
         * REGISTER and LICENCES name the same register.
         */
        const val REGISTER = "EM"
        const val LICENCES = "EM"
        const val CUSTOMERS = "EMC"
        const val LINES = "EMS"
        const val FILES = "EMF"
        const val VESSELS = "EMV"
        const val REVOCATIONS = "EMR"
        const val DRAFT = "draft"
        const val ACTIVE = "active"
        const val REVOKED = "revoked"

        /**
         * Formatted in UTC with English month names, so the day shown does not depend on the
         * host's zone or locale.
         */
        fun fmt(at: Long): String =
            SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(at))

        /**
         * The text is trimmed before hashing, so leading or trailing whitespace does not change
         * the checksum. The output is 64 lower-case hex characters of the UTF-8 bytes.
         */
        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.trim().toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
