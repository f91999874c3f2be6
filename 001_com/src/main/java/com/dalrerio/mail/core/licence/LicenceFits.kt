/*
 * Gives each ClientType a LicenceFit with its usual plan, title and reason, suggests a type from a
 * Profile and a director flag, and lists every fit with the suggested one first. typeFor picks the
 * type that forProfile puts at the head of that list.
 */
package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.plan.Profile

object LicenceFits {

    /** The plan a kind of client normally takes. */
    fun of(type: ClientType): LicenceFit = when (type) {
        ClientType.PERSONAL -> LicenceFit(type, AppPlan.PRO,
            "One person", "Pro, for your own mailboxes. Gmail, Yahoo or Hotmail users are licensed by their exact address.")
        ClientType.OFFICE -> LicenceFit(type, AppPlan.BUSINESS,
            "An office", "Business for an office on its own mail domain; Enterprise from 10 mailboxes.")
        ClientType.DIRECTOR -> LicenceFit(type, AppPlan.ENTERPRISE,
            "Several offices under one Director", "Each office keeps its own Enterprise licence and reports to the Director.")
        ClientType.FLEET -> LicenceFit(type, AppPlan.VESSEL,
            "A fleet", "The Vessel package for each vessel, bound to its IMO number. The office applies separately as an office.")
        ClientType.VESSEL -> LicenceFit(type, AppPlan.VESSEL,
            "A single vessel", "The Vessel package for this ship, bound to its IMO number, ship network included.")
    }

    /** The kind of client a profile suggests. */
    fun typeFor(p: Profile, director: Boolean = false): ClientType = when {
        // The checks run in this order, so a Profile.VESSEL profile gives VESSEL whatever its
        // hasVessels says, a profile with vessels gives FLEET even when director is true, and a
        // personal profile with director set gives DIRECTOR.
        p == Profile.VESSEL -> ClientType.VESSEL
        p.hasVessels -> ClientType.FLEET
        director -> ClientType.DIRECTOR
        p == Profile.PERSONAL -> ClientType.PERSONAL
        else -> ClientType.OFFICE
    }

    /** Every type, the suggested one first, so no type is withheld. */
    fun forProfile(p: Profile, director: Boolean = false): List<LicenceFit> {
        val first = typeFor(p, director)
        // The rest follow in ClientType declaration order without the suggested one, so each type
        // appears exactly once; a suggested OFFICE leads and the others keep their order.
        return listOf(of(first)) + ClientType.entries.filter { it != first }.map(::of)
    }
}
