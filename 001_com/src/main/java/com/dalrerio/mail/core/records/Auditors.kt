package com.dalrerio.mail.core.records

/**
 * Auditors — read-only guests.
 *
 * An auditor is given a period and a scope of registers; they see entries in
 * those registers within that period, until their ID expires. Their viewing is
 * recorded in the chain, so the record shows who looked at what.
 */
class Auditors(private val chain: RecordChain) {

    data class Auditor(
        val id: String,
        val name: String,
        val email: String,
        val registers: Set<String>,
        val from: Long,
        val to: Long,
        val expires: Long,
        val createdBy: String,
        val active: Boolean
    ) {
        /**
         * Both ends of the period count: an entry stamped exactly at from or at to is visible.
         */
        fun sees(e: RecordEntry): Boolean =
            e.register in registers && e.at in from..to

        fun valid(now: Long): Boolean = active && now < expires
    }

    companion object {
        const val AU = "AU"           // auditor register
        const val AUL = "AUL"         // auditor log register
        const val MAX_DAYS = 90L
        private const val DAY = 86_400_000L
    }

    fun create(name: String, email: String, registers: Set<String>, from: Long, to: Long, expires: Long, by: String, now: Long): Auditor {
        require(name.isNotBlank() && email.contains('@')) { "Give the auditor's name and email" }
        require(registers.isNotEmpty()) { "Choose at least one register they may see" }
        // Auditors are never given the registers that record auditors and their views.
        require(registers.none { it == AU || it == AUL }) { "Auditors don't see the auditor registers" }
        require(from < to) { "The period must start before it ends" }
        // Expiry must lie strictly after now and at most 90 days ahead, e.g. now + 7_776_000_000
        // ms.
        require(expires in (now + 1)..(now + MAX_DAYS * DAY)) { "An auditor ID lasts at most $MAX_DAYS days" }
        // One active ID per email, matched ignoring case; expired or withdrawn IDs don't block a
        // new one.
        require(all().none { it.valid(now) && it.email.equals(email.trim(), true) }) { "This auditor already has an active ID" }

        val e = chain.append(
            AU,
            by,
            mapOf(
                "name" to name.trim(),
                "email" to email.trim().lowercase(),
                "registers" to registers.sorted().joinToString(","),
                "from" to from.toString(),
                "to" to to.toString(),
                "expires" to expires.toString(),
                "active" to "true"
            )
        )
        return of(e)
    }

    /** Withdrawing amends their entry, marking it inactive with a reason. */
    fun withdraw(id: String, by: String, reason: String) {
        // An unknown id is ignored.
        val e = chain.current(AU)[id] ?: return
        chain.amend(e, by, e.data + mapOf("active" to "false", "reason" to reason.trim()))
    }

    fun all(): List<Auditor> =
        chain.current(AU).values.map { of(it) }.sortedByDescending { it.expires }

    /**
     * Sorted latest expiry first, so this returns the longest-lasting valid ID.
     */
    fun byEmail(email: String, now: Long): Auditor? =
        all().firstOrNull { it.email.equals(email.trim(), true) && it.valid(now) }

    /** An auditor looked at something — recorded in the chain, in their own name. */
    fun logView(a: Auditor, page: String, detail: String = "") {
        // The view is authored by the auditor's email; detail is capped at 500 characters.
        chain.append(AUL, a.email, mapOf("auditor" to a.id, "page" to page, "detail" to detail.take(500)))
    }

    fun views(id: String? = null): List<RecordEntry> =
        chain.register(AUL).filter { id == null || it.data["auditor"] == id }

    /**
     * Missing fields fall back: no from/to means an unbounded period, no expires means never
     * valid, and only "true" counts as active.
     */
    private fun of(e: RecordEntry) = Auditor(
        id = e.id,
        name = e.data["name"].orEmpty(),
        email = e.data["email"].orEmpty(),
        registers = e.data["registers"].orEmpty().split(',').filter { it.isNotBlank() }.toSet(),
        from = e.data["from"]?.toLongOrNull() ?: 0,
        to = e.data["to"]?.toLongOrNull() ?: Long.MAX_VALUE,
        expires = e.data["expires"]?.toLongOrNull() ?: 0,
        createdBy = e.by,
        active = e.data["active"] == "true"
    )
}
