package com.dalrerio.mail.core.net

/**
 * What we show for the signed-in member: "who you are / where you're working".
 * `vessel` + `imo` from the mail server details take precedence; `company` is the fallback.
 * Any piece we don't have is simply omitted.
 */
object MemberHeader {

    /** A two-line presentation: [title] is the place (vessel/company) or, failing that, the address. */
    data class Lines(val title: String, val subtitle: String)

    /**
     * @param details the detected mail server's details; `vessel` + `imo` and `company` drive the location/role line.
     * @param me the signed-in member, or null if not known.
     * @param address the address we signed in with — the identity fallback.
     * @return the lines to render, or null when we have nothing meaningful to show yet.
     */
    fun of(details: Map<String, String>?, me: MemberInfo?, address: String): Lines? {
        val d = details ?: emptyMap()
        val vessel = d["vessel"].orEmpty().trim()
        val imo = d["imo"].orEmpty().trim()
        val company = d["company"].orEmpty().trim()

        // Where the member works / the ship they're logged into. Vessel beats company.
        val place = when {
            // The IMO only ever appears beside a vessel, e.g. "Aurora" and "9123456" give "Aurora
            // · IMO 9123456".
            vessel.isNotEmpty() -> listOfNotNull(vessel, imo.takeIf { it.isNotEmpty() }?.let { "IMO $it" })
                .joinToString(" · ")
            company.isNotEmpty() -> company
            else -> ""
        }
        /**
         * With a member but no place and a blank address, the title can still be empty.
         */
        if (place.isEmpty() && me == null) return null

        /**
         * Aboard a vessel the roles read Master/Crew; with only a company or no place they read
         * Admin/Staff.
         */
        val role = when (me?.role) {
            Role.MASTER -> if (vessel.isNotEmpty()) "Master" else "Admin"
            Role.CREW -> if (vessel.isNotEmpty()) "Crew" else "Staff"
            Role.CLIENT -> "Client"
            null -> ""
        }
        /**
         * A name equal to the login id, ignoring case, adds nothing, so it is left out.
         */
        val namePart = me?.name?.trim().orEmpty().takeIf { it.isNotEmpty() && !it.equals(me?.loginId, ignoreCase = true) }

        val subtitle = listOfNotNull(namePart?.takeIf { it.isNotEmpty() }, role.takeIf { it.isNotEmpty() }, address.trim().takeIf { it.isNotEmpty() })
            .joinToString(" · ")

        // Promote the place to the title when we detected it; otherwise the address (or login id) leads.
        val title = place.ifEmpty { address.takeIf { it.isNotBlank() } ?: me?.loginId.orEmpty() }
        return Lines(title = title, subtitle = subtitle)
    }
}
