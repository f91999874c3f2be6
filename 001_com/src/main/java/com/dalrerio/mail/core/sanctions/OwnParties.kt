package com.dalrerio.mail.core.sanctions

import com.dalrerio.mail.core.plan.ProfileExtras

/**
 * The profile's own counterparties: the vessel (name + IMO), the managing
 * company, the own company, the DOC holder, and the Party/Insurance/Class/Contact
 * extras (by name and email domain).
 */
object OwnParties {
    private val SCREENED = setOf(
        ProfileExtras.Kind.PARTY, ProfileExtras.Kind.INSURANCE,
        ProfileExtras.Kind.CLASS, ProfileExtras.Kind.CONTACT
    )

    fun of(setup: Map<String, String>, extras: List<ProfileExtras.Item>): List<Party> {
        val out = mutableListOf<Party>()
        val vessel = setup["vessel"].orEmpty().trim()
        // Strips a leading "IMO" label, so "IMO 9123456" becomes "9123456". The prefix check is
        // case-sensitive.
        val imo = setup["imo"].orEmpty().removePrefix("IMO").trim()
        // A vessel is kept by name alone or by a valid IMO. An invalid IMO is blanked, not kept.
        if (vessel.isNotEmpty() || Imo.valid(imo))
            out += Party(vessel, PartyType.VESSEL, imo = if (Imo.valid(imo)) imo else "", found = "Own vessel")
        setup["manager"]?.trim()?.takeIf { it.isNotEmpty() }?.let { out += Party(it, PartyType.ENTITY, found = "Managing company") }
        // Personal profiles have no own company to screen.
        setup["name"]?.trim()?.takeIf { it.isNotEmpty() && setup["profile"] != "PERSONAL" }
            ?.let { out += Party(it, PartyType.ENTITY, found = "Own company") }
        setup["docHolder"]?.trim()?.takeIf { it.isNotEmpty() }?.let { out += Party(it, PartyType.ENTITY, found = "DOC holder") }
        extras.filter { it.kind in SCREENED }.forEach {
            val name = it.party.ifBlank { it.name }.trim()
            val dom = domainOf(it.email)
            if (name.isNotEmpty() || dom.isNotEmpty())
                out += Party(name, PartyType.ENTITY, domain = dom,
                    found = it.kind.label.substringBefore(" (") + ": " + it.name)
        }
        return PartyFinder.dedupe(out)
    }

    /**
     * Name of the saved counterparty whose email domain matches From. Null when
     * From has no usable domain or no counterparty matches.
     */
    fun roleOf(fromAddress: String, extras: List<ProfileExtras.Item>): String? {
        val d = domainOf(fromAddress)
        if (d.isEmpty()) return null
        // Matches across all extras, screened kinds or not, and the first match wins.
        return extras.firstOrNull { domainOf(it.email) == d }?.name
    }

    private fun domainOf(address: String): String =
        address.substringAfter('@', "").trim().lowercase().removePrefix("www.")
            .takeIf { it.isNotEmpty() && it !in PartyFinder.FREE_MAIL }.orEmpty()
}
