package com.dalrerio.mail.core.org

/**
 * Pure bridging from the organisational chart to the live network:
 * a chart⇄network identity map, mailing-list derivation for a
 * department, and head designation.
 *
 * Identity map: a chart address matches a network login when its
 * local-part (or the whole address, if it has no domain) is in the
 * explicit [ids] set.  Anything else is reported as missing.
 * */
object NetworkLink {

    /**
     * The network login for chart [address], or null when it cannot be
     * resolved.  [network] is the network domain; an address on another
     * domain is ignored.
     */
    fun loginOf(
        address: String,
        network: String,
        ids: Set<String>,
    ): String? {
        // Only the address is lowercased, so ids entries with capitals never match.
        val a = address.trim().lowercase()
        val id = if ('@' in a) {
            // With no network domain, any address that has a domain is unresolved.
            if (network.isBlank()) return null
            if (!a.endsWith("@${network.lowercase()}")) return null
            a.substringBefore('@')
        } else a
        return id.takeIf { it in ids }
    }

    /** The derived actions for one department. */
    data class Plan(
        val address: String,        // the mailing list's local-part
        val name: String,           // the mailing list's display name
        val members: List<String>,  // network logins to place on the list
        val head: String,           // network login to mark group head, or ""
        val missing: List<String>,  // names of chart people that could not be resolved
    )

    /**
     * Derive the network actions for [departmentId] from chart [o]:
     * its mailing list (local-part + members) and its head's network
     * identity.  Throws if the department is unknown.
     */
    fun plan(
        o: Organisation,
        departmentId: String,
        network: String,
        ids: Set<String>,
    ): Plan {
        val d = o.department(departmentId)
            ?: throw IllegalArgumentException("No such department")
        val people = o.peopleIn(departmentId)
        /**
         * Empty or blank mailbox local-part falls back to the department code. Only letters,
         * digits, '.', '_' and '-' are kept, so "Sales Team@x" gives "salesteam". If nothing
         * survives, the lowercased code is used unfiltered.
         */
        val address = d.mailbox.substringBefore('@').ifBlank { d.code }
            .lowercase().filter { it.isLetterOrDigit() || it in "._-" }
            .ifBlank { d.code.lowercase() }
        /**
         * Two chart entries on one login give one member, while missing keeps every unresolved
         * person.
         */
        val members = people.mapNotNull { loginOf(it.address, network, ids) }.distinct()
        /**
         * The first head in chart order wins. An unresolved head yields "" and also appears in
         * missing.
         */
        val headPerson = people.firstOrNull { o.position(it.positionId)?.head == true }
        val head = headPerson?.let { loginOf(it.address, network, ids) } ?: ""
        return Plan(
            address = address,
            name = d.name,
            members = members,
            head = head,
            missing = people
                .filter { loginOf(it.address, network, ids) == null }
                .map { it.name },
        )
    }
}
