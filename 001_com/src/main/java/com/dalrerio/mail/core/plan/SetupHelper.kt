package com.dalrerio.mail.core.plan

import com.dalrerio.mail.core.licence.LicenceFits

/**
 * The setup helper's steps, and the checklist's pure logic: which steps apply, which are done,
 * and how they are ordered and summed up.
 */
object SetupHelper {

    data class Step(
        val key: String,
        val title: String,
        /** One line of why this step matters. */
        val why: String,
    )

    /** Stable step keys. */
    object Keys {
        /**
         * These values are matched against Facts.done, so changing one makes a finished step show
         * as not done.
         */
        const val SECURITY = "security"
        const val MAILBOX = "mailbox"
        const val BACKUP = "backup"
        const val NETWORK = "network"
        const val IDS = "ids"
        const val GROUPS = "groups"
        const val SCREENING = "screening"
        const val INTAKE = "intake"
        const val FLEET = "fleet"
        const val SIGNATURE = "signature"
        const val DIRECTOR = "director"
        const val UPDATES = "updates"
        const val LICENCE = "licence"
    }

    /**
     * The steps that apply to this profile and tier, in the order a fresh install should take
     * them.
     */
    fun steps(p: Profile, tier: PlanTier, director: Boolean = false): List<Step> = buildList {
        // The order of the add calls is the order the checklist shows, and ordered() keeps it
        // among the steps still to do.
        add(Step(Keys.SECURITY, "Sign-in and authenticator", "Your PIN or password, and the authenticator codes for admin changes"))
        add(Step(Keys.MAILBOX, "Add your mailbox", "Find my settings or Move a mailbox"))
        // The licence title is lowercased at its first letter so it reads mid-sentence after
        // "Which licence fits".
        add(
            Step(
                Keys.LICENCE,
                "Your licence",
                "Which licence fits " +
                    LicenceFits.of(
                        LicenceFits.typeFor(p, director)
                    ).title.replaceFirstChar { it.lowercase() } + ", then Apply for a licence filled in",
            ),
        )
        add(Step(Keys.SIGNATURE, "Signature", "Your name and details under every mail"))
        add(Step(Keys.BACKUP, "Sealed backup", "A backup off this device, with its own password"))
        // Every profile except PERSONAL and SMALL_BUSINESS gets network, IDs and groups. VESSEL
        // sees "Ship network" and the rest see "Office network".
        if (p != Profile.PERSONAL && p != Profile.SMALL_BUSINESS) {
            add(Step(Keys.NETWORK, if (p == Profile.VESSEL) "Ship network" else "Office network", "Start the hub on the main PC"))
            add(Step(Keys.IDS, "Login IDs", "One ID for each person; the Master sets the passwords"))
            add(Step(Keys.GROUPS, "Groups and role addresses", "Departments and shared addresses such as tech or ops"))
        }
        // COMMON gets screening even though it is not marine.
        if (p.marine || p == Profile.COMMON) {
            add(Step(Keys.SCREENING, "Sanctions lists", "Download the free official lists once; they update by themselves"))
        }
        // Automatic reading applies to marine profiles on the Business tier or above.
        if (p.marine && tier.ordinal >= PlanTier.BUSINESS.ordinal) {
            // The tier test compares ordinals, so it relies on PlanTier declaring tiers from
            // lowest to highest.
            add(Step(Keys.INTAKE, "Automatic reading", "Choose which senders' noon reports, SOFs, certificates and invoices are read on arrival"))
        }
        if (p.hasVessels) add(Step(Keys.FLEET, "Fleet list", "Your vessels with IMO numbers, for the fleet dashboard"))
        // A Director links each office: each office Master enters the Director's email.
        if (director) add(
            Step(Keys.DIRECTOR, "Link your offices",
                "Each office Master enters the Director's email; trust each office once"))
        // Updates is always the last step.
        add(Step(Keys.UPDATES, "Updates", "Check once a day; small updates on a costly link only when you say"))
    }

    /**
     * The keys of the steps already done, with the tier and director flag that pick the steps.
     */
    data class Facts(
        val done: Set<String>,
        val tier: PlanTier,
        val director: Boolean = false,
    )

    data class Row(val step: Step, val done: Boolean)

    /**
     * Done keys for steps that no longer apply, for example after a tier change, are ignored and
     * do not count in the summary.
     */
    fun rows(p: Profile, f: Facts): List<Row> =
        steps(p, f.tier, f.director).map { Row(it, it.key in f.done) }

    /** For example "4 of 6 done". */
    fun summary(rows: List<Row>): String = "${rows.count { it.done }} of ${rows.size} done"

    /** The steps still to do, in step order, followed by the done ones. */
    fun ordered(rows: List<Row>): List<Row> = rows.filterNot { it.done } + rows.filter { it.done }

    /**
     * An empty list counts as not done, although all() alone would return true for it.
     */
    fun allDone(rows: List<Row>): Boolean = rows.isNotEmpty() && rows.all { it.done }
}
