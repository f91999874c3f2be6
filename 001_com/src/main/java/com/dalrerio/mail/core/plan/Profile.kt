package com.dalrerio.mail.core.plan

/**
 * A kind of organisation, with the terms and details that go with it.
 */
enum class Profile(
    /** What the profile is called. */
    val label: String,
    /** The title of the main administrator. */
    val mainAdmin: String,
    /** True when the organisation has departments. */
    val hasDepartments: Boolean,
    /** True when the organisation manages vessels. */
    val hasVessels: Boolean,
    /** True for maritime profiles. */
    val marine: Boolean,
) {
    /**
     * The only profile whose minimumTier is FREE; every other one needs BUSINESS.
     */
    PERSONAL(
        "Personal", "Account holder",
        hasDepartments = false, hasVessels = false, marine = false
    ),
    /**
     * Marine but without vessels. Because of that, ProfileDetails gives it the plain company
     * fields with no head office email.
     */
    COMPANY_OFFICE(
        "Company office", "Director",
        hasDepartments = true, hasVessels = false, marine = true
    ),
    SHIP_MANAGEMENT(
        "Ship management", "Director",
        hasDepartments = true, hasVessels = true, marine = true
    ),
    /**
     * Has departments, but hasVessels is false; only SHIP_MANAGEMENT sets it.
     */
    VESSEL(
        "Vessel", "Master",
        hasDepartments = true, hasVessels = false, marine = true
    ),
    FREIGHT(
        "Freight and logistics", "Managing director",
        hasDepartments = true, hasVessels = false, marine = false
    ),
    TRADING(
        "Trading", "Director",
        hasDepartments = true, hasVessels = false, marine = false
    ),
    PROFESSIONAL(
        "Professional services", "Senior partner",
        hasDepartments = true, hasVessels = false, marine = false
    ),
    NGO_FIELD(
        "NGO field office", "Head of office",
        hasDepartments = true, hasVessels = false, marine = false
    ),
    REMOTE_SITE(
        "Remote site", "Site supervisor",
        hasDepartments = true, hasVessels = false, marine = false
    ),
    /**
     * Like PERSONAL, it has no departments, and ProfileDetails drops the registration number for
     * it.
     */
    SMALL_BUSINESS(
        "Small business", "Owner",
        hasDepartments = false, hasVessels = false, marine = false
    ),
    COMMON(
        "General (any organisation)", "Administrator",
        hasDepartments = true, hasVessels = false, marine = false
    );

    /** What the app calls the profile's network. */
    val networkName: String
        get() = when (this) {
            // Only VESSEL and REMOTE_SITE get their own network name; every other profile,
            // PERSONAL included, reads "Office network".
            VESSEL -> "Ship network"
            REMOTE_SITE -> "Site network"
            else -> "Office network"
        }

    /** The name for a handover. */
    val handoverName: String
        get() = if (this == VESSEL) "Crew change" else "Staff handover"

    /** Who is leaving, and who is taking over, in that term. */
    val handoverPeople: Pair<String, String>
        get() = if (this == VESSEL) "signing off" to "relieving"
        else "leaving" to "taking over"

    /** The lowest tier the profile needs. */
    val minimumTier: PlanTier
        get() = if (this == PERSONAL) PlanTier.FREE
        else PlanTier.BUSINESS

    /** Whether the profile is in the first version. */
    val inMvp: Boolean get() = this in setOf(
        PERSONAL, COMPANY_OFFICE, SHIP_MANAGEMENT, VESSEL, COMMON
    )

    /**
     * The five first-version profiles have their own text. The rest take their examples from
     * OrgKinds, or fall back to the label when that lookup gives null.
     */
    val blurb: String
        get() = when (this) {
            PERSONAL -> "Your own mailboxes, one person"
            VESSEL -> "On board: the Master's PC and the crew's ship network"
            COMPANY_OFFICE -> "A maritime company office: agency, chartering, bunkers, operations"
            SHIP_MANAGEMENT -> "Technical and crew management of a fleet, with vessels"
            COMMON -> "Any other organisation: schools, clinics, shops, " +
                "hotels, builders, factories, firms, NGOs, offices. " +
                "Pick your kind next"
            else -> OrgKinds.forProfile(this)?.examples ?: label
        }
}
