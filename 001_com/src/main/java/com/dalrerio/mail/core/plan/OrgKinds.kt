/*
 * Holds a fixed catalogue of organisation kinds, each with its departments, and answers lookups
 * against it. `byId` scans `ALL` for the first matching id, and `forProfile` and `titles` both
 * resolve kinds through it. `departmentsText` turns a kind's departments into one comma-separated
 * line each, dropping blank parts, so a department without a mailbox, such as MED in "health",
 * renders as "MED, Medical". The ADMIN and ACCOUNTS department objects are shared by many kinds,
 * so an edit to either shows up in every kind that lists it.
 */
package com.dalrerio.mail.core.plan

/**
 * Kinds of organisation, each with a suggested set of departments and the
 * titles of the people behind them. This is pure data.
 *
 * Every catalogue ends with one escape hatch:
 *  - [OTHER] — type what the organisation does and start from a small office
 *    shape, not a wall of guesses.
 */
object OrgKinds {

    /**
     * Id of the last entry in `ALL`. `byId(OTHER)` returns that entry, whose departments are just
     * the shared ADMIN and ACCOUNTS objects.
     */
    const val OTHER = "other"

    // Shared by several kinds.
    private val ADMIN: OrgKind.Dept = d("ADM", "Administration", "Office manager", "Admin staff", "info")
    /**
     * ACCOUNTS is reused by most kinds. The "ngo" kind defines its own FIN department with the
     * same "accounts" mailbox, so the titles there read "Finance lead" and "Finance officer"
     * instead.
     */
    private val ACCOUNTS: OrgKind.Dept = d("ACC", "Accounts", "Accounts head", "Accountant", "accounts")

    /**
     * Kind ids must stay unique, because `byId` returns the first match. Department codes repeat
     * across kinds (SAL, PUR, CMP, MNT, OPS) and can carry different titles and mailboxes per
     * kind. For example, PUR is "Procurement" in construction but "Purchase" in manufacturing.
     * Within one kind, codes must stay unique for `titles` to be unambiguous.
     */
    val ALL: List<OrgKind> = listOf(
        OrgKind(
            "education", "School, college or training centre",
            "Schools, colleges, coaching and training institutes", "Principal",
            listOf(
                ADMIN,
                d("ACA", "Academics", "Head of academics", "Teacher"),
                d("ADMS", "Admissions", "Admissions head", "Admissions officer", "admissions"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "health", "Clinic, hospital or pharmacy",
            "Clinics, hospitals, labs, pharmacies and care homes", "Medical director",
            listOf(
                d("REC", "Reception", "Front office head", "Receptionist", "appointments"),
                d("MED", "Medical", "Head doctor", "Doctor or nurse"),
                d("BIL", "Billing", "Billing head", "Billing staff", "billing"),
                ADMIN,
            ),
        ),
        OrgKind(
            "retail", "Shop, retail or online store",
            "Shops, showrooms, distributors and e-commerce", "Owner",
            listOf(
                d("SAL", "Sales", "Sales head", "Sales executive", "sales"),
                d("ORD", "Orders", "Orders head", "Order desk", "orders"),
                d("CUS", "Customer care", "Customer care head", "Support agent", "support"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "hospitality", "Hotel, restaurant or travel",
            "Hotels, resorts, restaurants, caterers and travel agencies", "General manager",
            listOf(
                d("FO", "Front office", "Front office manager", "Front desk", "reservations"),
                d("SAL", "Sales and events", "Sales manager", "Sales executive", "sales"),
                d("OPS", "Operations", "Operations manager", "Supervisor"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "construction", "Construction or engineering",
            "Contractors, consultants, architects and engineering firms", "Managing director",
            listOf(
                d("PRJ", "Projects", "Project manager", "Engineer", "projects"),
                d("TEN", "Tenders", "Tenders head", "Estimator", "tenders"),
                d("PUR", "Procurement", "Procurement head", "Buyer", "purchase"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "manufacturing", "Factory or manufacturing",
            "Factories, workshops and processing plants", "Plant head",
            listOf(
                d("PRD", "Production", "Production manager", "Supervisor"),
                d("QA", "Quality", "Quality head", "Inspector", "quality"),
                d("PUR", "Purchase", "Purchase head", "Buyer", "purchase"),
                d("SAL", "Sales", "Sales head", "Sales executive", "sales"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "property", "Real estate or property",
            "Builders, brokers, property and facility managers", "Director",
            listOf(
                d("SAL", "Sales and leasing", "Sales head", "Property advisor", "enquiries"),
                d("MNT", "Maintenance", "Maintenance head", "Technician", "maintenance"),
                ACCOUNTS,
                ADMIN,
            ),
        ),
        OrgKind(
            "professional", "Legal, accounting or consulting",
            "Law firms, CA and audit firms, consultants and agencies", "Senior partner",
            listOf(
                d("PRA", "Practice", "Partner", "Associate", "office"),
                ADMIN,
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "finance", "Finance or insurance", "Brokers, insurers, lenders and advisers", "Director",
            listOf(
                d("ADV", "Advisory", "Advisory head", "Adviser", "advice"),
                d("CLM", "Claims", "Claims head", "Claims officer", "claims"),
                d("CMP", "Compliance", "Compliance head", "Compliance officer", "compliance"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "it", "IT or technology", "Software houses, IT services and support companies",
            "Director",
            listOf(
                d("PRJ", "Projects", "Delivery head", "Engineer", "projects"),
                d("SUP", "Support", "Support head", "Support engineer", "support"),
                d("SAL", "Sales", "Sales head", "Sales executive", "sales"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "logistics", "Freight, logistics or transport",
            "Freight forwarders, couriers, customs brokers and transporters", "Managing director",
            listOf(
                d("OPS", "Operations", "Operations head", "Coordinator", "ops"),
                d("CUS", "Customs", "Customs head", "Customs coordinator", "customs"),
                d("SAL", "Sales", "Sales head", "Sales executive", "sales"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "trading", "Import, export or trading",
            "Traders, importers, exporters and commodity desks", "Director",
            listOf(
                d("TRD", "Trading desk", "Head of trading", "Trader", "trading"),
                d("DOC", "Documentation", "Documentation head", "Documentation officer", "docs"),
                d("CMP", "Compliance", "Compliance head", "Compliance officer"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "ngo", "NGO, charity or association",
            "NGOs, trusts, clubs, societies and religious bodies", "Head of office",
            listOf(
                d("PRG", "Programmes", "Programme lead", "Programme officer", "programmes"),
                d("MEM", "Members and donors", "Membership lead", "Membership officer", "members"),
                d("FIN", "Finance", "Finance lead", "Finance officer", "accounts"),
                ADMIN,
            ),
        ),
        OrgKind(
            "public", "Government or public office",
            "Municipal, port, customs and other public offices", "Head of office",
            listOf(
                d("OFF", "Office", "Section officer", "Clerk", "office"),
                d("REC", "Records", "Records officer", "Records clerk", "records"),
                ACCOUNTS,
            ),
        ),
        OrgKind(
            "site", "Remote site or project camp",
            "Mines, rigs, plants, farms and camps on a thin link", "Site supervisor",
            listOf(
                d("HSE", "HSE", "HSE lead", "HSE officer", "hse"),
                d("MNT", "Maintenance", "Maintenance lead", "Technician"),
                d("LOG", "Logistics", "Logistics lead", "Storekeeper", "stores"),
            ),
        ),
        OrgKind(
            "small", "Small business or sole trader",
            "Freelancers, family firms and one-desk offices", "Owner",
            listOf(d("GEN", "Business", "Manager", "Staff", "info")),
        ),
        OrgKind(
            OTHER, "Something else",
            "Type what your organisation does; it starts as a small office you can shape",
            "Administrator", listOf(
                ADMIN,
                ACCOUNTS,
            ),
        ),
    )

    /** Builds a department; an empty mailbox means the department has no address of its own. */
    private fun d(code: String, name: String, head: String, staff: String, mailbox: String = ""): OrgKind.Dept =
        OrgKind.Dept(code, name, head, staff, mailbox)

    /**
     * Every id in `ALL` is a non-null literal, so a null or unknown id matches nothing and yields
     * null. The scan is linear over the seventeen entries, and list order decides which entry wins
     * if ids are ever duplicated.
     */
    fun byId(id: String?): OrgKind? = ALL.firstOrNull { it.id == id }

    /** The kind a business profile most plausibly means, when one is obvious. */
    fun forProfile(p: Profile): OrgKind? = when (p) {
        // Each id named in these branches exists in `ALL`, so the six listed profiles always get a
        // kind, and every other profile gets null. For example, FREIGHT maps to "logistics", whose
        // departments are OPS, CUS, SAL and ACC.
        Profile.FREIGHT -> byId("logistics")
        Profile.TRADING -> byId("trading")
        Profile.PROFESSIONAL -> byId("professional")
        Profile.NGO_FIELD -> byId("ngo")
        Profile.REMOTE_SITE -> byId("site")
        // "small" has a single GEN department with the "info" mailbox. So with a blank domain,
        // `departmentsText` renders its only line as "GEN, Business".
        Profile.SMALL_BUSINESS -> byId("small")
        else -> null
    }

    /**
     * The department list as a text block:
     * "CODE, Name, mailbox@domain" per line. The e-mail part is offered only
     * when the department has a mailbox and a domain is given.
     */
    fun departmentsText(kind: OrgKind, domain: String): String =
        kind.departments.joinToString("\n") { d ->
            listOf(
                d.code,
                d.name,
                if (d.mailbox.isBlank() || domain.isBlank()) "" else "${d.mailbox}@$domain",
            ).filter { it.isNotBlank() }.joinToString(", ")
        }

    /**
     * Default head and staff titles for a seeded department. Matched by
     * department code inside the picked kind, with a generic fallback so
     * rows from an unknown kind or code still get suggestions.
     */
    fun titles(kindId: String?, code: String, name: String): Pair<String, String> {
        // The lookup is scoped to the chosen kind, so the same code can yield different titles.
        // `titles("property", "SAL", …)` gives "Sales head" and "Property advisor", while
        // `titles("hospitality", "SAL", …)` gives "Sales manager" and "Sales executive". A null or
        // unknown kindId, or a code missing from that kind, leaves `d` null.
        val d = byId(kindId)?.departments?.firstOrNull { it.code == code }
        // The `let` always produces a non-null pair, so the fallback runs only when no department
        // matched. For example, `titles(null, "X", "Fleet")` returns "Fleet head" to "Fleet
        // staff". The name argument is used only on this fallback path.
        return d?.let { it.head to it.staff } ?: ("$name head" to "$name staff")
    }
}
