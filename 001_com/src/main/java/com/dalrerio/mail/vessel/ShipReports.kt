/*
 * Defines a fixed catalogue of ship report forms and turns a filled-in form into email text. Each
 * form is a ShipReport whose fields come from small builder functions that fix each field's kind,
 * hint and flags. A caller finds a form with byId, seeds a new report with startValues from the
 * vessel profile's saved values, checks required fields with missing, then builds the subject and
 * body. The body formats each field by its kind, sending TIME fields through timeText and POSITION
 * fields through Position. The object keeps only the immutable catalogue, so its functions depend
 * only on their arguments.
 */
package com.dalrerio.mail.vessel

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The reports a ship sends ashore by email, the fields they carry, and the assembly
 * of the message: subject, body and the signature block.
 *
 * Fields marked to carry take their last values forward into the next report of the
 * same kind, so the officer changes only the differences.
 */
object ShipReports {

    // Field builders. `carry` marks what may repeat between reports.

    private fun t(id: String, label: String, hint: String = "", req: Boolean = false, carry: Boolean = false) =
        ReportField(id, label, FieldKind.TEXT, hint, req, carry)

    /**
     * Number fields are never required; only the carry flag can be set.
     */
    private fun n(id: String, label: String, hint: String = "", carry: Boolean = false) =
        ReportField(id, label, FieldKind.NUMBER, hint, false, carry)

    /**
     * Time fields never carry forward, and all of them share one hint; the body later rewrites
     * their values through timeText.
     */
    private fun time(id: String, label: String, req: Boolean = false) =
        ReportField(id, label, FieldKind.TIME,
            "Ship's time, e.g. 1200 (today) or 2026-10-20 1200", req)

    /**
     * Defaults to id "pos", the id the forms that use it rely on. Position fields never carry; the
     * body tries to parse and reformat their text.
     */
    private fun pos(id: String = "pos", label: String = "Position", req: Boolean = false) =
        ReportField(id, label, FieldKind.POSITION, "12°34.5'N 054°12.3'E", req)

    /**
     * Multi-line fields are never required; the body prints each non-empty line of them indented
     * under the label.
     */
    private fun lines(id: String, label: String, hint: String = "", carry: Boolean = false) =
        ReportField(id, label, FieldKind.LINES, hint, false, carry)

    /** ROB fields; they always carry. */
    private val rob = listOf(
        n("rob_vlsfo", "ROB VLSFO (mt)", carry = true),
        n("rob_hfo", "ROB HFO (mt)", carry = true),
        n("rob_mgo", "ROB MGO/MDO (mt)", carry = true),
        n("rob_lo", "ROB lub oil (ltr)", carry = true),
        n("rob_fw", "ROB fresh water (mt)", carry = true),
    )

    /**
     * The order of forms here is the order of ALL, and within a form the field order is the order
     * lines appear in the body. The shared rob list is concatenated into several forms, so editing
     * it changes every one of them. Ids such as "next" and "eta" repeat across forms; carried
     * values are stored per report id, so they do not leak between forms.
     */
    val ALL: List<ShipReport> = listOf(
        ShipReport(
            id = "noon",
            title = "Noon report",
            blurb = "Daily at noon ship's time: position, run, weather, engine, consumption and ROB.",
            fields = listOf(
                time("time", "Report time", req = true),
                pos(req = true),
                n("course", "Course (°T)"),
                n("dist", "Distance since last report (nm)"),
                n("hours", "Steaming hours"),
                n("speed", "Average speed (kn)"),
                t("next", "Next port", carry = true),
                n("dtg", "Distance to go (nm)"),
                t("eta", "ETA next port",
                    "Ship's time or LT of that port; say which", carry = true),
                t("wind", "Wind (dir / Beaufort)"),
                t("sea", "Sea / swell"),
                n("rpm", "ME RPM"),
                n("slip", "Slip (%)"),
                n("load", "ME load (%)"),
                n("cons_vlsfo", "Consumed VLSFO (mt)"),
                n("cons_hfo", "Consumed HFO (mt)"),
                n("cons_mgo", "Consumed MGO/MDO (mt)"),
            ) + rob + listOf(
                n("fw_prod", "Fresh water produced (mt)"),
                lines("remarks", "Remarks"),
            ),
        ),
        ShipReport(
            id = "departure",
            title = "Departure report (COSP)",
            blurb = "On sailing: drafts, cargo, ROB and the next leg.",
            fields = listOf(
                t("port", "Port / berth", req = true),
                time("cosp", "COSP time", req = true),
                time("pilot_off", "Pilot off"),
                t("draft_f", "Draft fwd (m)"),
                t("draft_a", "Draft aft (m)"),
                t("draft_m", "Draft mid (m)"),
                t("cargo", "Cargo and quantity"),
                t("bunkers_rcvd", "Bunkers received"),
                t("next", "Next port", carry = true),
                t("eta", "ETA next port", carry = true),
                n("dist", "Distance (nm)"),
                n("speed", "Planned speed (kn)"),
            ) + rob + listOf(lines("remarks", "Remarks")),
        ),
        ShipReport(
            id = "arrival",
            title = "Arrival report (EOSP)",
            blurb = "On arrival: times, passage summary, drafts and ROB.",
            fields = listOf(
                t("port", "Port", req = true),
                time("eosp", "EOSP time", req = true),
                time("pilot_on", "Pilot on"),
                time("anchored", "Anchored"),
                time("all_fast", "All fast"),
                n("dist", "Distance since departure (nm)"),
                n("hours", "Steaming hours"),
                n("speed", "Average speed (kn)"),
                t("draft_f", "Draft fwd (m)"),
                t("draft_a", "Draft aft (m)"),
                n("cons_total", "Consumed since departure, all grades (mt)"),
                t("slops", "Slops / sludge on board"),
            ) + rob + listOf(lines("remarks", "Remarks")),
        ),
        ShipReport(
            id = "eta",
            title = "ETA notice",
            blurb = "To the agent, port and charterers: ETA, cargo and what the ship needs.",
            fields = listOf(
                t("port", "Port", req = true),
                t("eta", "ETA",
                    "Ship's time and the port's local time if different", req = true),
                t("etd", "ETD if known"),
                t("notice", "Notice", "72 / 48 / 24 / 12 hours, or revised ETA"),
                t("reason", "Reason, if revised"),
                t("cargo", "Cargo and operations"),
                t("last_port", "Last port"),
                t("draft", "Arrival draft (m)"),
                lines("needs", "Requirements",
                    "Pilot, tugs, crew change, provisions, stores, spares, bunkers, slops, garbage… one per line"),
                lines("remarks", "Remarks"),
            ),
        ),
        ShipReport(
            id = "nor",
            title = "Notice of Readiness",
            blurb = "Tendered to charterers, receivers or shippers on arrival. The tender time and zone must be exact.",
            confirm = "The ship has arrived at the place the charter party names and is ready in every way (holds or tanks, papers, free pratique or as the C/P allows).",
            fields = listOf(
                t("addressee", "To (charterers / receivers / shippers)", req = true),
                t("cp", "Charter party (date and parties)"),
                t("port", "Port", req = true),
                t("where", "Where the ship is", "Anchorage, pilot station or berth", req = true),
                time("arrived", "Arrived", req = true),
                time("tendered", "NOR tendered", req = true),
                t("operation", "Ready to", "Load / discharge", req = true),
                t("cargo", "Cargo"),
                t("draft", "Draft (m)"),
                lines("remarks", "Remarks / reservations"),
            ),
        ),
        ShipReport(
            id = "sof",
            title = "Statement of Facts",
            blurb = "Times of everything that happened in port, for laytime.",
            fields = listOf(
                t("port", "Port", req = true),
                t("cargo", "Cargo"),
                t("cp", "Charter party"),
                lines("events", "Events, one per line",
                    "2026-10-20 0630 Anchored\n2026-10-20 0700 NOR tendered\n2026-10-21 1015 All fast"),
                lines("stoppages", "Stoppages and reasons",
                    "Start / end / reason, one per line"),
                lines("remarks", "Remarks"),
            ),
        ),
        ShipReport(
            id = "bunker",
            title = "Bunkering report",
            blurb = "After a bunker delivery: grades, quantities, specs, samples and BDN.",
            fields = listOf(
                t("port", "Port", req = true),
                t("supplier", "Supplier / barge"),
                time("start", "Hose connected"),
                time("end", "Hose disconnected"),
                t("grade", "Grade(s) per BDN"),
                t("qty_ordered", "Ordered (mt)"),
                t("qty_bdn", "Received per BDN (mt)"),
                t("qty_ship", "Ship's figure (mt)"),
                t("density", "Density"),
                t("visc", "Viscosity"),
                t("sulphur", "Sulphur (%)"),
                t("bdn", "BDN number"),
                t("seals", "Sample seal numbers"),
                lines("tanks", "Tank-wise ROB after", "Tank: mt, one per line"),
                lines("dispute", "Dispute / letter of protest"),
            ) + rob,
        ),
        ShipReport(
            id = "eca",
            title = "ECA changeover",
            blurb = "MARPOL Annex VI fuel changeover entering or leaving an ECA, with tank volumes.",
            fields = listOf(
                t("direction", "Entering or leaving ECA", req = true),
                t("eca", "ECA name"),
                time("done", "Changeover completed / started", req = true),
                pos(req = true),
                lines("tanks", "Low-sulphur fuel in each tank (mt)",
                    "Tank: mt, one per line"),
                t("fuel", "Fuel now in use"),
                lines("remarks", "Remarks"),
            ),
        ),
        ShipReport(
            id = "defect",
            title = "Defect report",
            blurb = "Breakdown or defect: effect, temporary repair and spares needed.",
            fields = listOf(
                t("equipment", "Equipment", req = true),
                t("location", "Location"),
                time("found", "Found at"),
                lines("what", "Description"),
                t("effect", "Effect on operations", "Off-hire? Speed or cargo affected?"),
                lines("repair", "Temporary repair"),
                lines("spares", "Spares needed", "Part no., maker, quantity, one per line"),
                t("class", "Class / flag told?"),
                lines("remarks", "Remarks"),
            ),
            more = true,
        ),
        ShipReport(
            id = "psc",
            title = "PSC / inspection notice",
            blurb = "Port State Control, vetting, class or flag inspection result.",
            fields = listOf(
                t("type", "Inspection", "PSC, SIRE, CDI, RightShip, class, flag", req = true),
                t("port", "Port"),
                time("when", "Date / time"),
                t("inspector", "Inspector / organisation"),
                lines("deficiencies", "Deficiencies",
                    "Code, description, deadline, one per line"),
                t("detained", "Detention (yes/no)"),
                lines("actions", "Actions taken"),
            ),
            more = true,
        ),
        ShipReport(
            id = "crew",
            title = "Crew change",
            blurb = "Joiners and leavers for the agent.",
            fields = listOf(
                t("port", "Port", req = true),
                t("date", "Date"),
                lines("on", "Joining",
                    "Name, rank, nationality, passport, seaman's book, flight, one per line"),
                lines("off", "Leaving",
                    "Name, rank, nationality, passport, seaman's book, flight, one per line"),
                lines("needs", "Visas, medicals, transport"),
            ),
            more = true,
        ),
        ShipReport(
            id = "incident",
            title = "Incident / near miss",
            blurb = "First report of an accident, injury, pollution or near miss.",
            fields = listOf(
                t("type", "What happened", "Injury, pollution, cargo damage, near miss…", req = true),
                time("when", "Time"),
                pos(),
                lines("what", "Description"),
                t("people", "People hurt"),
                lines("actions", "Actions taken"),
                t("help", "Help needed"),
            ),
            more = true,
        ),
        ShipReport(
            id = "stores",
            title = "Stores / provisions request",
            blurb = "Provisions, stores or spares to order for a port.",
            fields = listOf(
                t("port", "Deliver at port"),
                t("eta", "ETA"),
                lines("items", "Items", "Item, quantity, unit, one per line"),
                lines("remarks", "Remarks"),
            ),
            more = true,
        ),
    )

    /**
     * Linear search over the catalogue; returns null for an unknown id, and if two forms ever
     * shared an id the earlier one would win.
     */
    fun byId(id: String): ShipReport? = ALL.firstOrNull { it.id == id }

    /** The labels of the required fields that are still empty. */
    fun missing(r: ShipReport, values: Map<String, String>): List<String> =
        r.fields.filter { it.required && values[it.id].isNullOrBlank() }.map { it.label }

    /**
     * Opening values for a fresh report: the carry-forward fields, taken from the
     * last values saved for this report.
     */
    fun startValues(r: ShipReport, v: VesselProfile): Map<String, String> {
        // Saved values are keyed by report id, so a form never saved before starts empty.
        val last = v.lastValues[r.id] ?: return emptyMap()
        // Only fields flagged carry survive, which here means the rob entries plus whichever text
        // fields set carry = true, such as "next" and "eta" in the noon report.
        val keep = r.fields.filter { it.carry }.map { it.id }.toSet()
        // Saved keys no longer present on the form are dropped too, so renaming a field id
        // silently stops it carrying.
        return last.filterKeys { it in keep }
    }

    /** Vessel name / report title / ship's time stamp up to " =", blanks left out. */
    fun subject(r: ShipReport, v: VesselProfile, now: Long): String {
        // Each part is uppercased with Locale.ROOT so the result does not change with the device
        // language; substringBefore keeps the whole stamp when it contains no " =".
        val parts = listOf(
            v.displayName.uppercase(Locale.ROOT),
            r.title.uppercase(Locale.ROOT),
            ShipTime.stamp(now, v.zoneMinutes).substringBefore(" ="),
        )
        // Blank parts are dropped before joining, so a vessel with no display name gives "TITLE /
        // stamp" rather than a leading separator.
        return parts.filter { it.isNotBlank() }.joinToString(" / ")
    }

    /**
     * Assembles the report body. [persona] is the signing officer; their signature is
     * used when it is not blank. Otherwise the signature is built from their name and
     * rank, falling back to the vessel's master and [head], followed by the vessel name.
     *
     * [place] is the label of the vessel name line in the header.
     */
    fun body(
        r: ShipReport,
        v: VesselProfile,
        values: Map<String, String>,
        now: Long,
        persona: Persona? = null,
        place: String = "Vessel",
        head: String = "Master",
    ): String = buildString {
        // Writes a label line only when the value has non-whitespace text, which is how every
        // optional header and field disappears from the email.
        fun line(label: String, value: String) {
            if (value.isNotBlank()) append("$label: $value\n")
        }
        // The title line and a blank line always appear, even when no field has a value.
        append(r.title.uppercase(Locale.ROOT)).append('\n')
        append('\n')
        // The vessel name line uses the caller's place label, while the other header labels are
        // fixed.
        line(place, v.displayName)
        line("IMO", v.imo)
        line("Call sign", v.callSign)
        line("Flag", v.flag)
        line("Voyage", v.voyage)
        // The sending time is stamped in the ship's zone from now, the same clock the subject
        // uses.
        line("Report sent", ShipTime.stamp(now, v.zoneMinutes))
        append('\n')

        // Fields are visited in form order; values for ids not on the form are ignored.
        for (f in r.fields) {
            // A missing key and whitespace-only text both become empty, so neither prints a label.
            val raw = values[f.id]?.trim().orEmpty()
            if (raw.isEmpty()) continue
            when (f.kind) {
                // Inner blank lines are removed and each remaining line is trimmed; for example "
                // P1 \n\nP2" prints the label followed by "  P1" and "  P2".
                FieldKind.LINES -> {
                    append(f.label).append(":\n")
                    raw.lines().map { it.trim() }.filter { it.isNotEmpty() }
                        .forEach { append("  ").append(it).append('\n') }
                }
                // timeText returns the input unchanged when it cannot read it, so odd time text is
                // still sent as typed.
                FieldKind.TIME -> {
                    val text = timeText(raw, v.zoneMinutes, now)
                    line(f.label, text)
                }
                // If the text parses, it is rewritten in Position's standard format; otherwise the
                // officer's raw text is kept.
                FieldKind.POSITION -> {
                    val coords = Position.parse(raw)
                    val text = coords?.let { Position.format(it.first, it.second) } ?: raw
                    line(f.label, text)
                }
                else -> line(f.label, raw)
            }
        }
        // Only forms that set confirm, such as the Notice of Readiness, get this fixed statement
        // after the fields.
        if (r.confirm.isNotBlank()) {
            append('\n').append(r.confirm).append('\n')
        }
        // Blank line between the fields or statement and the signature block.
        append('\n')
        // The persona's own signature if set, otherwise name, rank and vessel name.
        val sig = persona?.signature?.takeIf { it.isNotBlank() } ?: listOf(
            persona?.name ?: v.master,
            persona?.rank ?: head,
            v.displayName,
        ).filter { it.isNotBlank() }.joinToString("\n")
        // The persona's own signature wins when non-blank; otherwise name, rank and vessel name
        // are stacked, with master and head used only when the persona or that value is null. A
        // persona with a blank name leaves that line out rather than falling back. The trimEnd
        // plus a newline gives exactly one trailing newline whatever the signature ends with.
        append(sig)
    }.trimEnd() + "\n"

    /**
     * A time in the report, stamped in the ship's zone. Text that cannot be read as a
     * time is returned unchanged.
     */
    fun timeText(raw: String, zone: Int, now: Long): String {
        // The shared ship's-time parser is tried first, and whatever it accepts is stamped
        // directly.
        val local = ShipTime.parseLocal(raw, zone, now)
        if (local != null) return ShipTime.stamp(local, zone)
        // A full date and time the local parser did not take, read as ship's time.
        val iso = Regex("""^\s*(\d{4})-(\d{2})-(\d{2})[ T]+(\d{1,2})[:.]?(\d{2})\s*$""").find(raw)
            ?: return raw
        val (y, mo, d, h, mi) = iso.destructured
        // The calendar is cleared and read in UTC, so seconds and milliseconds are zero and the
        // device zone does not shift the result.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.clear()
        // Calendar months are zero-based, hence the minus one.
        cal.set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt())
        // The range checks run after the set, which works because Calendar defers computing until
        // timeInMillis is read; out-of-range parts such as hour 25 return the raw text instead of
        // a date that has rolled over.
        return if (h.toInt() > 23 || mi.toInt() > 59 || mo.toInt() !in 1..12 || d.toInt() !in 1..31)
            // The typed wall time is read as ship's time, so the zone offset in minutes is
            // subtracted to reach the UTC instant. For example 1200 with zone 240 becomes 0800 UTC
            // that day, which stamp then shows again as 1200 ship's time.
            raw else ShipTime.stamp(cal.timeInMillis - zone * 60_000L, zone)
    }
}
