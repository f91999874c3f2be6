package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.ClientWords
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.UiLabels

/**
 * group is matched as a literal string ("Settings" in inMenu). A null feature means the section is
 * not tied to any Feature.
 */
enum class Section(val label: String, val group: String, val feature: Feature? = null) {
    // Mail – what the inbox does: writing, reading, finding a message.
    HOME("Home", "Mail"),
    INBOX("All inboxes", "Mail", feature = Feature.UNIFIED_INBOX),
    COMPOSE("New mail", "Mail", feature = Feature.SEND_REPLY_FORWARD),
    PEOPLE("People", "Mail"),

    // Work – what the user does with the mail: scheduling, planning, keeping track.
    CALENDAR("Calendar", "Work", feature = Feature.CALENDAR),
    BRIEF("Brief", "Work"),
    TASKS("Tasks", "Work"),
    NOTES("Notes", "Work"),
    FOLLOWUPS("Follow-ups", "Work", feature = Feature.PERSONAL_REF_IDS),
    INTAKE("Waiting to add", "Work"),
    ASSIST("Ask AI", "Work", feature = Feature.AI_ASSISTANT),

    // Business – commitments, files and evidence for the communities surrounding
    // the work (clients, partners, agents, buyers and other frequent counterparties).
    DESK("Shared desk", "Business", feature = Feature.SHARED_DESK),
    FILES("Client files", "Business", feature = Feature.CLIENT_FILES),
    REGISTER("Correspondence register", "Business", feature = Feature.CORRESPONDENCE_REGISTER),
    MARINE("Noon reports and SOF", "Business", feature = Feature.NOON_SOF),
    /**
     * MARINE and SHIP share NOON_SOF, so that one feature governs both sections.
     */
    SHIP("Ship", "Business", feature = Feature.NOON_SOF),
    ACKS("Acknowledgements", "Business", feature = Feature.ACKNOWLEDGEMENTS),
    /**
     * Shares PERSONAL_REF_IDS with FOLLOWUPS.
     */
    REFERENCES("Reference IDs", "Business", feature = Feature.PERSONAL_REF_IDS),
    /**
     * Grouped under "Compliance" even though it sits among the Business entries.
     */
    SANCTIONS("Sanctions screening", "Compliance", feature = Feature.SANCTIONS),
    CERTIFICATES("Certificates", "Compliance"),
    RECORDS("Records", "Compliance"),

    // Organisation – the people and teams behind the profile.
    DEPARTMENTS("Departments and admins", "Organisation", feature = Feature.COMPANY_STRUCTURE),
    NETWORK("Ship network", "Organisation", feature = Feature.INTERNAL_MESSAGING),
    FLEET("Fleet dashboard", "Organisation", feature = Feature.FLEET_DASHBOARD),
    /**
     * Shares FLEET_DASHBOARD with FLEET, and shownFor treats both the same.
     */
    FLEET_SCREENING("Fleet screening", "Organisation", feature = Feature.FLEET_DASHBOARD),
    DETAILS("Profile details", "Organisation"),

    // Consoles – the management consoles each profile and plan unlock.
    CONSOLE_CLIENT("Client-admin console", "Consoles", feature = Feature.COMPANY_STRUCTURE),
    CONSOLE_OWNER("Owner console", "Consoles"),
    DIRECTOR("Director console", "Consoles", feature = Feature.MULTI_OFFICE),

    // Settings – how the app runs: connection, security and the switches.
    SETTINGS("Settings", "Settings"),
    ACCOUNTS("Accounts", "Settings"),
    TEMPLATES("Templates", "Settings", feature = Feature.TEMPLATES),
    /**
     * Tied to the same feature as COMPOSE.
     */
    RULES("Rules and sweep", "Settings", feature = Feature.SEND_REPLY_FORWARD),
    AI("AI assistant", "Settings", feature = Feature.AI_ASSISTANT),
    SECURITY("Security", "Settings"),
    BACKUPS("Backups", "Settings"),
    APPEARANCE("Appearance", "Settings"),
    SETUP("Setup and profile", "Settings"),
    PRICING("Plans and pricing", "Settings"),
    LICENCE("Licence", "Settings"),

    // Help – manuals, troubleshooting and the wizard in one place.
    MANUAL("User manual", "Help"),
    SETUP_HELPER("Setup helper", "Help"),
    POLICIES("Policies", "Help"),
    HELP("Troubleshooting", "Help", feature = Feature.ERROR_HELP),
    ABOUT("About and updates", "Help");

    /** Of the Settings group only the essentials (Settings and Licence) stay in the menu. */
    val inMenu: Boolean get() = group != "Settings" || this == SETTINGS || this == LICENCE

    /** The menu label for a profile. Every figure of speech belongs in
     *  [UiLabels] / [ClientWords]; [Section] only names the concept. */
    fun labelFor(p: Profile): String = when (this) {
        // Only these sections take a profile-specific label; every other section falls back to
        // label.
        NETWORK -> p.networkName
        FILES -> ClientWords.of(p).files
        MARINE -> ClientWords.of(p).reports
        SHIP -> ClientWords.of(p).placePage
        FLEET -> ClientWords.of(p).dashboard
        FLEET_SCREENING -> ClientWords.of(p).reportsCheck
        CERTIFICATES -> ClientWords.of(p).certificates
        CONSOLE_CLIENT -> UiLabels.console(p)
        else -> label
    }

    /** Whether the section appears for a profile. */
    fun shownFor(p: Profile): Boolean = when (this) {
        // Shown for any organisation, and for a personal profile once a network
        // mode is set or an invite is pending.
        NETWORK -> p != Profile.PERSONAL || Net.mode != Net.Mode.NONE || Net.pendingInvite != null
        // Reports and SOF serve a single named vessel: any organisation profile
        // may hold a ship under management.
        MARINE -> p != Profile.PERSONAL
        // The ship's own place is its vessel; for a shore organisation it is a site.
        SHIP -> p == Profile.VESSEL || ClientWords.isSite(p, orgKind())
        // Fleet views: the management profile, a company office, and any
        // non-marine organisation with departments that is not a site.
        FLEET, FLEET_SCREENING -> p == Profile.SHIP_MANAGEMENT || p == Profile.COMPANY_OFFICE ||
            (!p.marine && p.hasDepartments && !ClientWords.isSite(p, orgKind()))
        // A personal profile still sees certificates once ProfileDesk reports some are held.
        CERTIFICATES -> ProfileDesk.hasCertificates || p != Profile.PERSONAL
        // The client-admin console configures a company; personal has none.
        CONSOLE_CLIENT -> p.hasDepartments
        DEPARTMENTS -> p.hasDepartments
        // A vessel with departments gets the client-admin console and departments, but not the
        // director console.
        DIRECTOR -> p.hasDepartments && p != Profile.VESSEL
        // The owner console is shown only to a signed-in owner/founder.
        CONSOLE_OWNER -> OwnerConsole.shown
        // People outside the organisation send these; the personal profile
        // has no community of that kind around it.
        REGISTER, ACKS, SANCTIONS -> p != Profile.PERSONAL
        // Home is for a ship or an organisation with departments; the brief
        // serves every other profile.
        HOME -> p == Profile.VESSEL || p.hasDepartments
        // This is the exact negation of the HOME rule, so every profile shows exactly one of Home
        // and Brief.
        BRIEF -> p != Profile.VESSEL && !p.hasDepartments
        // A personal profile sees it only when the plan allows the quote check.
        INTAKE -> p != Profile.PERSONAL || planAllows(Feature.QUOTE_CHECK)
        // The shared desk shows role-addressed mail; a personal address with no
        // role mailboxes configured has nothing for that section.
        DESK -> p.hasDepartments || MailPrefs.state.roleAddresses.isNotEmpty()
        else -> true
    }

    /** The organisation kind read from the setup store, or null. */
    private fun orgKind(): String? = runCatching {
        // If the key is missing or not a String, the cast throws and runCatching turns that into
        // null.
        AppData.setup.current()["orgKind"] as String
    }.getOrNull()

    /**
     * INBOX falls to the else branch of shownFor, so this always returns a section shown for the
     * profile.
     */
    companion object {
        /** Home when the profile shows it, otherwise the inbox. */
        fun homeFor(p: Profile) = if (HOME.shownFor(p)) HOME else INBOX
    }
}
