/*
 * Builds synthetic demo worlds, one per DemoProfile, each holding an organisation, its
 * departments, people, reference series, external contacts and, for maritime profiles, vessels. of
 * picks the recipe for a profile, and most profiles go through office, which generates a main
 * admin plus a head and numbered staff for each department. Every path ends in world, which
 * attaches a default outgoing MAIN series, an incoming IN series and three fixed contacts.
 * Maritime profiles then use copy to add the vessels from demoVessels, and VESSEL also swaps the
 * default series for a single SHIP series. Every call builds new objects.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.ref.RefFormat
import com.dalrerio.mail.core.ref.RefPart
import com.dalrerio.mail.core.ref.RefSeries

/**
 * The configurable demo worlds. ALL identities are synthetic (example.com /
 * example.net domains, invented names). Each world is built from parameters
 * (organisation, departments, staff, reference series), so a world can vary
 * those dimensions without code edits.
 */
object DemoWorlds {

    /**
     * The order follows DemoProfile.entries, and each profile is built afresh through of.
     */
    fun all(): List<DemoWorld> = DemoProfile.entries.map { of(it) }

    fun of(profile: DemoProfile): DemoWorld = when (profile) {
        // Six departments with one staff member each give 1 + 6 × (1 + 1) = 13 people: the
        // director, then a head and one staff member for each department.
        DemoProfile.COMPANY_OFFICE -> office(
            profile, org = "Meridian Demo Shipping", orgCode = "MDS",
            domain = "meridian-demo.example.com", adminTitle = "Director",
            departments = listOf(
                "OPS" to "Operations", "TEC" to "Technical", "PUR" to "Purchase",
                "CRW" to "Crewing", "QHS" to "QHSE", "ACC" to "Accounts",
            ),
            staffPerDepartment = 1,
        )

        // One department with two staff gives 1 + 1 × (1 + 2) = 4 people.
        DemoProfile.SMALL_BUSINESS -> office(
            profile, org = "Demo Traders", orgCode = "DTR",
            domain = "dtr.example.com", adminTitle = "Owner",
            departments = listOf("GEN" to "General"), // single-department org
            staffPerDepartment = 2,
        )

        // This branch bypasses office, so there are no departments, heads or generated staff. Both
        // people are listed by hand, and only the first is main admin.
        DemoProfile.PERSONAL -> {
            val people = listOf(
                DemoPerson("Asha Demo", "asha.demo@example.org", "Account holder",
                    mainAdmin = true),
                DemoPerson("Ravi Demo", "ravi.demo@example.org", "Account holder"),
            )
            world(profile, org = "Demo household", orgCode = "HOME",
                domain = "example.org", departments = emptyList(), people = people)
        }

        // copy keeps the office people, series and contacts, and only adds the vessels.
        DemoProfile.SHIP_MANAGEMENT -> office(
            profile, org = "Demo Ship Management", orgCode = "DSM",
            domain = "dsm.example.com", adminTitle = "Director",
            departments = listOf(
                "OPS" to "Operations", "TEC" to "Technical",
                "CRW" to "Crewing", "QHS" to "QHSE",
            ),
            staffPerDepartment = 1,
        ).copy(vessels = demoVessels())

        // The people list stays empty, so the vessel crews are the only persons here. copy
        // replaces both default series from world with one outgoing SHIP series led by the fixed
        // token DST, and keeps the contacts from world.
        DemoProfile.VESSEL -> world(
            profile, org = "MV Demo Star", orgCode = "DST",
            domain = "demostar.example.com",
            departments = listOf(),
            people = emptyList(),
        ).copy(
            vessels = demoVessels(),
            series = listOf(series("SHIP",
                RefFormat(listOf(RefPart.Fixed("DST"), RefPart.Department,
                    RefPart.Year2, RefPart.Number(5)))))
        )

        DemoProfile.TRADING -> office(
            profile, org = "Demo Commodities Trading", orgCode = "DCT",
            domain = "dct.example.com", adminTitle = "Director",
            departments = listOf("TRD" to "Trading", "OPS" to "Operations",
                "CMP" to "Compliance", "ACC" to "Accounts"),
            staffPerDepartment = 1,
        )

        DemoProfile.FREIGHT -> office(
            profile, org = "Demo Freight Forwarders", orgCode = "DFF",
            domain = "dff.example.com", adminTitle = "Managing director",
            departments = listOf("BKG" to "Bookings", "CUS" to "Customs",
                "ACC" to "Accounts"),
            staffPerDepartment = 2,
        )

        DemoProfile.PROFESSIONAL -> office(
            profile, org = "Demo Law and Accounts", orgCode = "DLA",
            domain = "dla.example.com", adminTitle = "Senior partner",
            departments = listOf("LAW" to "Legal", "AUD" to "Audit and accounts"),
            staffPerDepartment = 2,
        )

        DemoProfile.COMMON -> office(
            profile, org = "Demo General Office", orgCode = "DGO",
            domain = "dgo.example.com", adminTitle = "Manager",
            departments = listOf("ADM" to "Administration", "SAL" to "Sales"),
            staffPerDepartment = 2,
        )

        DemoProfile.NGO_FIELD -> office(
            profile, org = "Demo Relief field office", orgCode = "DRF",
            domain = "drf.example.org", adminTitle = "Head of office",
            departments = listOf("PRG" to "Programmes", "LOG" to "Logistics"),
            staffPerDepartment = 2,
        )

        DemoProfile.REMOTE_SITE -> office(
            profile, org = "Demo Mining camp", orgCode = "DMC",
            domain = "dmc.example.com", adminTitle = "Site supervisor",
            departments = listOf("PRD" to "Production", "HSE" to "Health and safety",
                "MNT" to "Maintenance"),
            staffPerDepartment = 2,
        )
    }

    /**
     * Returns three vessels with nine crew each. Both SHIP_MANAGEMENT and VESSEL call this.
     */
    fun demoVessels(): List<DemoVessel> = listOf(
        Triple("MV Demo Star", "DST", 940012),
        Triple("MV Demo Pearl", "DPL", 940013),
        Triple("MT Demo River", "DRV", 940014),
    ).map { (name, code, base) ->
        val host = code.lowercase()
        // The order of the roles matters: index 0 (Master) becomes the main admin in department
        // MASTER, and every later rank goes to CREW.
        val roles = listOf("Master", "Chief Officer", "Second Officer",
            "Third Officer", "Chief Engineer", "Second Engineer",
            "Third Engineer", "Electrical Officer", "Bosun")
        // For base 940012 the weighted sum is 9×7 + 4×6 + 0×5 + 0×4 + 1×3 + 2×2 = 94, so the check
        // digit is 4 and imo is 9400124. Crew addresses use the lowercased code as a bare host,
        // such as chief.officer@dst, and names such as Chief Officer DST.
        DemoVessel(
            name = name,
            imo = Imo.withCheckDigit(base), // structurally valid by construction
            flag = "Demo flag",
            crew = roles.mapIndexed { i, rank ->
                DemoPerson(
                    name = "$rank $code",
                    address = rank.lowercase().replace(' ', '.') + "@" + host,
                    role = rank,
                    department = if (i == 0) "MASTER" else "CREW",
                    mainAdmin = i == 0,
                )
            },
        )
    }

    /** An office world: a director plus a head and staff in each department. */
    private fun office(
        profile: DemoProfile,
        org: String,
        orgCode: String,
        domain: String,
        adminTitle: String,
        departments: List<Pair<String, String>>,
        staffPerDepartment: Int,
    ): DemoWorld {
        // People are listed with the admin first, then each department's head followed by its
        // staff, in the order the departments were given.
        val people = buildList {
            // The address is always director@domain, whatever adminTitle says.
            add(DemoPerson("$adminTitle $orgCode", "director@$domain", adminTitle,
                mainAdmin = true))
            departments.forEach { (code, name) ->
                val c = code.lowercase()
                add(DemoPerson("Head $code", "head.$c@$domain", "$name head",
                    department = code, departmentAdmin = true))
                // Staff numbering starts at 1, so OPS with two staff gives the addresses ops1@ and
                // ops2@. A count of zero leaves only the head.
                repeat(staffPerDepartment) { i ->
                    add(DemoPerson("Staff $code ${i + 1}", "$c${i + 1}@$domain",
                        "$name staff", department = code))
                }
            }
        }
        // Department codes and names pass through unchanged as DemoDepartment values.
        return world(profile, org, orgCode, domain,
            departments.map { DemoDepartment(it.first, it.second) }, people)
    }

    private fun world(
        profile: DemoProfile,
        org: String,
        orgCode: String,
        domain: String,
        departments: List<DemoDepartment>,
        people: List<DemoPerson>,
    ): DemoWorld {
        // An outgoing main series with a department token and an incoming series.
        val series = listOf(
            series("MAIN", RefFormat(listOf(RefPart.Fixed(orgCode), RefPart.Department,
                RefPart.Year2, RefPart.Number(6)))),
            series("IN", RefFormat(listOf(RefPart.Fixed(orgCode), RefPart.Fixed("IN"),
                RefPart.Year2, RefPart.Number(6))), isIncoming = true),
        )
        // These three external contacts are the same in every world, including PERSONAL and
        // VESSEL.
        val contacts = listOf(
            DemoPerson("Port agent", "agent@port-agency.example.net", "Agent"),
            DemoPerson("Bunker supplier", "sales@bunkers.example.net", "Supplier"),
            DemoPerson("Charterer", "ops@charterer.example.net", "Client"),
        )
        // Parameters not passed here, such as vessels, take DemoWorld's defaults, and of sets them
        // afterwards with copy where needed.
        return DemoWorld(profile, org, orgCode, domain, departments, people,
            series = series, contacts = contacts)
    }

    /**
     * The series name repeats its id. isIncoming defaults to false, so in this file only the IN
     * series is marked incoming.
     */
    private fun series(id: String, f: RefFormat, isIncoming: Boolean = false): RefSeries =
        RefSeries(id = id, name = id, format = f, incoming = isIncoming)
}
