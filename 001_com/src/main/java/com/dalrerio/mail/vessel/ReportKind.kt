/*
 * Defines the report kinds a manager can request and what each one asks for. Each kind has a
 * stable id, a group heading and a label for display, a one-line blurb, and a guide. The guide
 * says what rows to read, what headline and date to give, and what to flag, using the same field
 * names as ScreenEntry. The shipping flag splits the kinds into two menus: the first eight serve
 * shipping accounts, and the last five serve other businesses. The companion resolves stored ids
 * back to kinds and builds each menu in declaration order, so reordering the constants reorders
 * the menu.
 */
package com.dalrerio.mail.vessel

/**
 * The kinds of report a manager can request across the fleet.
 *
 * Each kind carries its own guide: a noon report is read differently from a
 * certificate list.
 */
enum class ReportKind(
    val id: String,
    val group: String,
    val label: String,
    val blurb: String,
    val guide: String,
    val shipping: Boolean = true,
) {

    /**
     * Sets exact row labels, with the unit inside the label and the value as a bare number. This
     * gives every vessel the same keys, so a case-insensitive lookup like
     * ScreenEntry.row("distance (nm)") lines up across the fleet. byId also falls back to this
     * kind for any unknown id, so keep it shipping-enabled.
     */
    NOON(
        id = "noon",
        group = "Technical",
        label = "Noon reports",
        blurb = "Daily position, run, weather, engine, consumption and remaining-on-board from each vessel.",
        guide = """
        Each report is a vessel's daily noon report. For the rows, use exactly these labels when the
        report gives them, as plain numbers without units: "Distance (nm)", "Steaming hours",
        "Average speed (kn)", "Slip (%)", "Consumed VLSFO (mt)", "Consumed HFO (mt)",
        "Consumed MGO (mt)", "ROB VLSFO (mt)", "ROB HFO (mt)", "ROB MGO (mt)", "ROB FW (mt)";
        plus "Position", "Course", "Next port", "ETA", "Weather" as text. headline: speed and next
        port in a few words. date: the report date/time. Flag figures that do not tally (speed vs
        distance and hours; consumption vs steaming hours), bunkers that cannot be right, a vessel
        burning far more than the others, and missing key figures.
        """,
    ),

    /**
     * Asks for "Overdue" and "Postponed" only as counts and only when the report gives them. Rows
     * for these may therefore be missing, and code reading them must allow for that.
     */
    WORK_DONE(
        id = "work",
        group = "Technical",
        label = "Work done",
        blurb = "Maintenance and planned-maintenance work each vessel reports as completed.",
        guide = """
        Each report lists maintenance or planned-maintenance jobs a vessel has done. Rows: the main
        jobs done with their machinery, plus "Overdue" and "Postponed" counts if given. headline: how
        many jobs done and whether anything is overdue. date: the reporting period. Flag jobs reported
        done that look inconsistent or implausible, overdue or repeatedly postponed work, safety- or
        class-critical machinery with no work, and vessels doing far less than the others.
        """,
    ),

    /**
     * Unlike most kinds, this one tells the reader to raise an out-of-service critical item as an
     * alert rather than a flag. It asks for item status rather than figures, so its row values are
     * text.
     */
    CRITICAL_JOB(
        id = "critical",
        group = "Technical",
        label = "Critical jobs",
        blurb = "Critical-equipment jobs, overrides and risk assessments across the fleet.",
        guide = """
        Each report concerns critical equipment (main engine, steering, mooring, lifesaving,
        firefighting, navigation) — jobs planned, done, overdue, or overridden. Rows: the critical
        items with their status. headline: the most pressing item. date: as given. Flag overdue
        critical jobs, equipment run on an override, missing risk assessments, and anything that
        affects the vessel's seaworthiness. Treat an out-of-service critical item as an alert.
        """,
    ),

    /**
     * checksDates is true for this kind, so every row value is meant to be an expiry date. The
     * entry date is the soonest of those dates. For example, expiries of 2 March and 10 January
     * give a date of 10 January, and the headline names the January certificate.
     */
    CERTIFICATE(
        id = "cert",
        group = "Fleet & class",
        label = "Certificates",
        blurb = "Statutory and class certificates with their expiry dates, per vessel.",
        guide = """
        Each report lists a vessel's certificates (statutory, class, flag, ISM, ISPS, MLC, insurance)
        with issue and expiry dates. Make ONE entry per vessel. Rows: one per certificate as label =
        certificate name, value = its expiry date (keep the date as written). date: the EARLIEST
        (soonest) expiry among that vessel's certificates, as a plain date. headline: which
        certificate expires soonest. Flag certificates already expired or expiring soon, and any the
        report says are missing or under extension. The app also checks the dates itself.
        """,
    ),

    /**
     * checksDates is true for this kind as well. An entry may be one seafarer instead of one
     * vessel, with rank and name put in the vessel field. ScreenEntry.name then shows the person,
     * and the same vessel can appear in several entries.
     */
    CREW_CERTS(
        id = "crewcerts",
        group = "Crewing",
        label = "Crew documents",
        blurb = "Seafarers' certificates, medicals, passports and visas with their expiry dates.",
        guide = """
        Each report lists a vessel's (or a seafarer's) crew documents: STCW certificates of
        competency and proficiency, flag endorsements, medical (ENG1 and similar), yellow fever and
        other vaccinations, passport, seaman's book and visas, with expiry dates. Make one entry per
        seafarer where the report is per person (put the rank and name, with the vessel, in vessel),
        else one entry per vessel. Rows: one per document as label = the document (with the
        seafarer's name if several people are in one report), value = its expiry date as written.
        date: the EARLIEST (soonest) expiry in that entry. headline: which document expires soonest.
        Flag documents expired or expiring soon, missing mandatory documents for the rank, and any
        certificate that does not match the rank. The app also checks the dates itself.
        """,
    ),

    /**
     * Sets one entry per seafarer. The guide writes out the limits to flag: at least 10 hours of
     * rest in any 24 hours and at least 77 hours in any 7 days. It also rejects any figure above
     * the length of the period, 24 hours per day or 7 × 24 = 168 hours per week.
     */
    REST_HOURS(
        id = "rest",
        group = "Crewing",
        label = "Rest hours (MLC)",
        blurb = "Seafarers' work-and-rest-hour records against the MLC and STCW minimums.",
        guide = """
        Each report holds seafarers' rest-hour records (hours of rest per day and per week). Make one
        entry per seafarer (rank and name in vessel, with the ship). Rows: the key figures, such as
        "Least rest in 24 h (h)", "Rest in 7 days (h)", and any non-conformity count. headline: the
        worst day. The minimums are at least 10 hours of rest in any 24 hours (in no more than two
        periods, one at least 6 hours) and at least 77 hours in any 7 days. Flag any breach of these
        minimums as an alert, patterns of fatigue, and records that look too perfect to be real. Do
        not accept a rest figure that exceeds 24 h in a day or 168 h in a week.
        """,
    ),

    /**
     * The date here is the next crew change, not when the report was made. Overstaying a contract
     * becomes an alert only when the seafarer is well over the tour length.
     */
    CREW_CHANGE(
        id = "crewchange",
        group = "Crewing",
        label = "Crew change plan",
        blurb = "Planned reliefs, tour lengths, and the documents and travel each change needs.",
        guide = """
        Each report is a vessel's crew-change plan: who is due to sign off and on, when and where,
        their contract tour length and time already served, and the visas, flights and documents the
        change needs. Rows: the key reliefs with their dates and status. headline: the most urgent
        relief. date: the next crew change. Flag seafarers over their contract tour (an alert when
        well over), reliefs with no joiner arranged, missing visas or documents, and ports where a
        change is hard. Say in the detail when a short extension is normal.
        """,
    ),

    /**
     * This is the last shipping kind, and it shares its label "Important data" with EVERYDAY_DATA.
     * The two kinds differ by id and by the shipping flag, so code must never look a kind up by
     * label.
     */
    DATA(
        id = "data",
        group = "General",
        label = "Important data",
        blurb = "Any other key operational data you want compared across vessels.",
        guide = """
        Each report holds important operational data the manager wants compared across the fleet (it
        may be figures, stocks, readings or statuses). Read the key values into rows (label = what it
        is, value = the figure or status). headline: the single most important value. date: as given.
        Flag values that look wrong or inconsistent, a vessel that stands apart from the others, and
        missing or blank key values. Say in the detail when a difference may be legitimate.
        """,
    ),

    /**
     * This is the first kind with shipping = false. forShipping(false) returns it together with
     * SALES_STOCK, LICENCES, STAFF and EVERYDAY_DATA, in that order.
     */
    DAILY_STATUS(
        id = "daily",
        group = "Everyday",
        label = "Daily reports",
        blurb = "Each branch's or site's daily report: work done, figures, issues and plans.",
        guide = """
        Each report is one branch's, site's or team's daily report. Read its key figures and facts into
        rows (label = what it is, value = the figure or status), keeping the report's own labels. headline:
        the day in a few words. date: the report date. Flag figures that do not tally, a branch far apart
        from the others, issues left open, anything overdue, and missing key figures.
        """,
        shipping = false,
    ),

    /**
     * Asks for plain numbers so that totals can be checked against each other. It names stock at
     * or below zero as something to flag.
     */
    SALES_STOCK(
        id = "sales",
        group = "Everyday",
        label = "Sales and stock",
        blurb = "Sales, orders and stock levels each branch or store reports.",
        guide = """
        Each report gives one branch's or store's sales, orders or stock. Rows: the main totals and the
        items given, as plain numbers. headline: the day's or period's total. date: the period. Flag totals
        that do not add up, stock at or below zero, a branch selling or holding far more or less than the
        others, and missing totals.
        """,
        shipping = false,
    ),

    /**
     * Only this non-shipping kind has checksDates set to true. It asks for YYYY-MM-DD dates "where
     * possible", so the values may still come back in other formats. It gives a concrete 30-day
     * window for what counts as expiring soon.
     */
    LICENCES(
        id = "licences",
        group = "Everyday",
        label = "Certificates and licences",
        blurb = "Certificates, licences, permits and insurance each branch or site holds, with expiry dates.",
        guide = """
        Each report lists one branch's or site's certificates, licences, permits or insurance with their
        expiry dates. Rows: label = the document, value = the expiry date as YYYY-MM-DD where possible.
        headline: the next expiry. Flag anything expired, expiring within 30 days, or missing that the
        other branches hold.
        """,
        shipping = false,
    ),

    /**
     * Covers staffing against the plan. Row values mix counts with names or positions, so they are
     * not all numeric.
     */
    STAFF(
        id = "staff",
        group = "Everyday",
        label = "Staff and attendance",
        blurb = "Staff on duty, leave, joiners and leavers each branch or site reports.",
        guide = """
        Each report gives one branch's or site's staff position: on duty, on leave, absent, joining or
        leaving. Rows: the counts and the names or positions given. headline: staff on duty against the
        plan. Flag a branch short of staff, a key position left empty, counts that do not tally, and
        handovers with no named replacement.
        """,
        shipping = false,
    ),

    /**
     * The semicolon ends the list of constants, and the members after it need it. Its id is
     * "general" while its group is "Everyday", and its label repeats DATA's label.
     */
    EVERYDAY_DATA(
        id = "general",
        group = "Everyday",
        label = "Important data",
        blurb = "Any other key figures you want compared across branches or sites.",
        guide = """
        Each report holds important figures or statuses a manager wants compared across branches or
        sites. Read the key values into rows. headline: the single most important value. date: as given.
        Flag values that look wrong or inconsistent, a branch that stands apart from the others, and
        missing values. Say in the detail when a difference may be legitimate.
        """,
        shipping = false,
    );

    /** True for the kinds whose rows are expiry dates. */
    val checksDates: Boolean get() = this == CERTIFICATE || this == CREW_CERTS || this == LICENCES

    /**
     * entries keeps the declaration order, so both lookups below scan and return kinds in the
     * order they are written above.
     */
    companion object {
        /**
         * Returns the first kind whose id equals the given string exactly, including case. Any
         * other value, including an empty string, falls back to NOON. For example, byId("cert")
         * returns CERTIFICATE, but byId("Cert") returns NOON. A stale id from a non-shipping
         * account therefore becomes a shipping kind.
         */
        fun byId(id: String): ReportKind = entries.firstOrNull { it.id == id } ?: NOON

        /** The report kinds to offer, depending on whether this is a shipping account. */
        fun forShipping(shipping: Boolean): List<ReportKind> =
            entries.filter { it.shipping == shipping }
    }
}
