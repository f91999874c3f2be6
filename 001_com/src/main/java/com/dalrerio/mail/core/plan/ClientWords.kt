/*
 * Holds two fixed Terms wording sets, one marine and one everyday, and picks one from a profile or
 * a boolean flag. isSite separately decides whether a non-marine profile stands for a site.
 */
package com.dalrerio.mail.core.plan

/** The wording sets for marine and everyday profiles. */
object ClientWords {

    /**
     * The arguments are positional, so their order must match the Terms constructor; the leading
     * true marks the marine set.
     */
    val SHIPPING = Terms(
        true,
        "Noon reports and SOF",
        "Noon reports and statements of facts from the mail into registers, a laytime statement from the SOF, and two versions of a clause compared.",
        "Noon report", "Noon reports",
        "Statement of facts", "SOF and laytime",
        "Clauses",
        "Ship", "Vessel", "Vessels",
        "Fleet dashboard",
        "Fleet screening",
        "Certificates",
        "Client and ship files",
        "Crew", "Rank",
        "Ship's time",
        "Crew change",
        "Vessel package",
    )

    /**
     * "Site" fills both slots that SHIPPING gives to "Ship" and "Vessel".
     */
    val EVERYDAY = Terms(
        false,
        "Daily reports and time logs",
        "Daily reports and time logs from the mail into registers, and two versions of a contract compared.",
        "Daily report", "Daily reports",
        "Time log", "Time logs",
        "Contract versions",
        "Site", "Site", "Sites",
        "Branches dashboard",
        "Branch reports check",
        "Certificates and licences",
        "Client files",
        "Staff", "Position",
        "Local time",
        "Staff handover",
        "Site package",
    )

    /**
     * A null profile falls through to EVERYDAY, the same as a non-marine one.
     */
    fun of(profile: Profile?): Terms =
        if (profile?.marine == true) SHIPPING else EVERYDAY

    fun of(shipping: Boolean): Terms = if (shipping) SHIPPING else EVERYDAY

    /** A non-marine remote site, or a common profile whose organisation kind is a site. */
    fun isSite(profile: Profile?, orgKind: String?): Boolean {
        // A null or marine profile is never treated as a site.
        if (profile == null || profile.marine) return false
        // For COMMON, orgKind must equal "site" exactly; a null value or different casing gives
        // false.
        return profile == Profile.REMOTE_SITE ||
            (profile == Profile.COMMON && orgKind == "site")
    }
}
