package com.dalrerio.mail.core.plan

import com.dalrerio.mail.core.org.OrgDefaults

/**
 * Parsing and validation of the text typed into the setup wizard pages.
 */
object SetupPages {

    /** The parts of the setup wizard, in the order they are shown. */
    enum class Part {
        LINK,
        SHIP_TIME,
        MASTER,
        CREW,
        DEPARTMENTS,
        FLEET,
        KIND,
    }

    /** The connection type. See [Link]. */
    const val LINK = "link"
    /** The vessel's time, as UTC+HH:MM text. */
    const val SHIP_TIME = "shipTime"
    /** The Master's name. */
    const val MASTER_NAME = "masterName"
    /** One crew member per line: login, name, rank. */
    const val CREW = "crew"
    /** One department per line: code, name, mailbox. */
    const val DEPARTMENTS = "departments"
    /** One vessel per line: name, IMO, flag. */
    const val FLEET = "fleet"
    /** The chosen kind of organisation, or "other". */
    const val KIND = "orgKind"
    /** Free text describing the organisation, required only when [KIND] is "other". */
    const val KIND_OTHER = "orgKindOther"

    /** The parts of the wizard for a profile, in the order they are shown. */
    fun partsFor(profile: Profile): List<Part> = when (profile) {
        Profile.VESSEL -> listOf(
            Part.LINK, Part.SHIP_TIME, Part.MASTER, Part.CREW,
        )
        Profile.COMMON -> listOf(Part.KIND, Part.DEPARTMENTS)
        Profile.SHIP_MANAGEMENT -> listOf(Part.DEPARTMENTS, Part.FLEET)
        else -> if (profile.hasDepartments) listOf(Part.DEPARTMENTS) else emptyList()
    }

    /**
     * The departments text pre-filled for a profile: the defaults from
     * [OrgDefaults], one per line, blank fields left out.
     */
    fun defaultDepartments(profile: Profile): String =
        OrgDefaults.forProfile(profile).departments.joinToString("\n") { d ->
            listOf(d.code, d.name, d.mailbox).filter { !it.isBlank() }
                .joinToString(", ")
        }

    /**
     * How the vessel connects to the outside world, with a label and a short
     * hint for each choice.
     */
    enum class Link(val label: String, val hint: String) {
        VSAT("VSAT", "Always on; moderate data"),

        STARLINK("Starlink or other LEO", "Always on; plenty of data"),

        FLEET_BROADBAND("FleetBroadband or Fleet Xpress backup", "Costly per MB: mail only, no pictures"),

        IRIDIUM("Iridium", "Very slow and costly: text only"),

        PORT_ONLY("Port Wi-Fi or 4G only", "Mail goes when in range");

        /** Whether this is one of the metered links. */
        val dataLean: Boolean
            get() = this == FLEET_BROADBAND || this == IRIDIUM
    }

    /** One crew member: login ID, display name, rank. */
    data class CrewLine(val login: String, val name: String, val rank: String)

    /** One department: code, name, mailbox. */
    data class DeptLine(val code: String, val name: String, val mailbox: String)

    /** One managed vessel: name, IMO, flag. */
    data class VesselLine(val name: String, val imo: String, val flag: String)

    // ---- parsing: non-blank lines only, each split on commas ----

    private fun lines(text: String): List<String> =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Never empty: a line without commas yields one part, so p[0] below always exists.
     */
    private fun parts(line: String): List<String> = line.split(',').map { it.trim() }

    fun crew(text: String): List<CrewLine> = lines(text).map { l ->
        val p = parts(l)
        // Login is lowercased before LOGIN, which only allows lowercase letters, is checked.
        // Missing name or rank become "".
        CrewLine(p[0].lowercase(), p.getOrElse(1) { "" }, p.getOrElse(2) { "" })
    }

    fun departments(text: String): List<DeptLine> = lines(text).map { l ->
        val p = parts(l)
        // The code is uppercased to fit CODE, and the mailbox is lowercased. Both are compared in
        // this form later.
        DeptLine(p[0].uppercase(), p.getOrElse(1) { "" }, p.getOrElse(2) { "" }.lowercase())
    }

    fun fleet(text: String): List<VesselLine> = lines(text).map { l ->
        val p = parts(l)
        VesselLine(
            name = p[0],
            imo = p.getOrElse(1) { "" }.removePrefix("IMO").trim(),
            flag = p.getOrElse(2) { "" },
        )
    }

    /**
     * The vessel's time as minutes east of UTC: UTC-3 is -180, UTC+5:30 is
     * 330, an empty offset is 0. Returns null when the text cannot be read.
     */
    fun shipTime(text: String): Int? {
        val s = text.trim().uppercase()
            .removePrefix("UTC").removePrefix("GMT").trim()
        // "UTC" or "GMT" alone, or blank text, means offset 0.
        if (s.isEmpty()) return 0
        // A sign is required, so "5:30" without + or - is rejected. Spaces may follow the sign, as
        // in "+ 5".
        val m = Regex("([+-])\\s*(\\d{1,2})(?:[:.](\\d{1,2}))?").matchEntire(s)
            ?: return null
        val sign = if (m.groupValues[1] == "-") -1 else 1
        val h = m.groupValues[2].toInt()
        val rest = m.groupValues[3]
        // "5.5" means five and a half hours; "5:30" gives the minutes directly
        val min = when {
            rest.isEmpty() -> 0
            // A decimal part is a fraction of an hour: "5.5" gives 30 and "5.75" gives 45 minutes.
            s.contains('.') -> (("0.$rest").toDouble() * 60).toInt()
            else -> rest.toInt()
        }
        // Only whole, half and three-quarter hours are accepted, up to 14 hours either way.
        if (h > 14 || min !in setOf(0, 30, 45)) return null
        return sign * (h * 60 + min)
    }

    /** Letters, digits, dot, dash and underscore; the first character a letter or digit. */
    private val LOGIN = Regex("[a-z0-9][a-z0-9._-]{1,31}")

    /** A 2-6 character department code; letters or digits. */
    private val CODE = Regex("[A-Z0-9]{2,6}")

    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    fun shipTimeLabel(minutes: Int): String {
        val sign = if (minutes < 0) "-" else "+"
        val a = kotlin.math.abs(minutes)
        val whole = a / 60
        // Minutes appear only when not whole: 330 gives "UTC+5:30", -180 gives "UTC-3", 0 gives
        // "UTC+0".
        val extra = if (a % 60 != 0) ":%02d".format(a % 60) else ""
        return "UTC$sign$whole$extra"
    }

    /** The problems with the typed values for a profile, keyed by page key. */
    fun problems(profile: Profile, values: Map<String, String>): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Only the parts shown for this profile are checked. Values for other keys are ignored.
        for (part in partsFor(profile)) when (part) {
            Part.LINK ->
                if (Link.entries.none { it.name == values[LINK].orEmpty() })
                    out[LINK] = "Choose how the vessel connects"

            Part.SHIP_TIME ->
                if (shipTime(values[SHIP_TIME].orEmpty()) == null)
                    out[SHIP_TIME] = "Write it as UTC+5:30, UTC-3 or UTC"

            Part.MASTER ->
                if (values[MASTER_NAME].isNullOrBlank())
                    out[MASTER_NAME] = "The Master's name is required"

            Part.CREW -> crewProblem(values[CREW].orEmpty())
                ?.let { out[CREW] = it }

            Part.DEPARTMENTS -> deptProblem(values[DEPARTMENTS].orEmpty())
                ?.let { out[DEPARTMENTS] = it }

            Part.FLEET -> fleetProblem(values[FLEET].orEmpty())
                ?.let { out[FLEET] = it }

            Part.KIND ->
                if (OrgKinds.byId(values[KIND]) == null) {
                    out[KIND] = "Choose the kind of organisation (or Something else)"
                } else if (values[KIND] == "other" && values[KIND_OTHER].isNullOrBlank()) {
                    // The free text is only demanded when "other" is chosen.
                    out[KIND_OTHER] = "Say in a few words what your organisation does"
                }
        }
        return out
    }

    private fun crewProblem(text: String): String? {
        val crew = crew(text)
        // Line numbers count non-blank lines only, since blank lines are dropped before numbering.
        // Only the first bad line is reported.
        for ((i, c) in crew.withIndex()) {
            if (!LOGIN.matches(c.login))
                return "Line ${i + 1}: \"${c.login}\" is not a login ID " +
                    "(2 to 32 letters, digits, dots or dashes)"
            if (c.login == "master")
                return "Line ${i + 1}: \"master\" is the Master's own ID"
        }
        // Duplicates are checked only once every line is valid. groupBy keeps first-seen order, so
        // the earliest repeated login is named.
        crew.groupBy { it.login }.filterValues { it.size > 1 }.keys.firstOrNull()
            ?.let { return "\"$it\" is listed twice" }
        return null
    }

    private fun deptProblem(text: String): String? {
        val depts = departments(text)
        // An empty list is an error only for departments. Empty crew and fleet lists pass.
        if (depts.isEmpty()) return "Keep at least one department"
        for ((i, d) in depts.withIndex()) {
            if (!CODE.matches(d.code))
                return "Line ${i + 1}: the code \"${d.code}\" must be 2 to 6 " +
                    "letters or digits"
            if (d.name.isBlank())
                return "Line ${i + 1}: give the department a name after the code"
            // The mailbox is optional. When given, it needs an @ with a dot somewhere after it.
            if (d.mailbox.isNotBlank() && !EMAIL.matches(d.mailbox))
                return "Line ${i + 1}: \"${d.mailbox}\" is not an email address"
        }
        depts.groupBy { it.code }.filterValues { it.size > 1 }.keys.firstOrNull()
            ?.let { return "The code $it is used twice" }
        return null
    }

    private fun fleetProblem(text: String): String? {
        val fleet = fleet(text)
        for ((i, v) in fleet.withIndex()) {
            if (v.name.isBlank())
                return "Line ${i + 1}: the vessel's name comes first"
            if (!ImoCheck.isValid(v.imo))
                return "Line ${i + 1}: \"${v.imo}\" is not a valid IMO number"
        }
        fleet.groupBy { it.imo }.filterValues { it.size > 1 }.keys.firstOrNull()
            ?.let { return "IMO $it is listed twice" }
        return null
    }
}
