/*
 * Builds the starting organisation, meaning departments plus positions with their powers, for a
 * chosen profile. forProfile is the entry point. A COMMON profile whose kind resolves takes its
 * departments from OrgKinds and can give them mailboxes under the given domain. Every other
 * profile uses a fixed department table expanded by build. Each result starts with an R-MAIN
 * position holding all powers, and positions reach their department only through the shared
 * "D-<code>" id that dept, head and staff all derive from the same code.
 */
package com.dalrerio.mail.core.org

import com.dalrerio.mail.core.plan.OrgKind
import com.dalrerio.mail.core.plan.OrgKinds
import com.dalrerio.mail.core.plan.Profile

/** Profile-derived starting structure. */
object OrgDefaults {

    /**
     * The department id is "D-" plus the code, the same form head and staff write into
     * departmentId, so the code alone ties positions to their department; for example, "OPS" gives
     * "D-OPS". The zRoutable flag goes straight into Department's `private` field, and the mailbox
     * stays blank unless the caller supplies one.
     */
    private fun dept(code: String, name: String, mailbox: String = "", zRoutable: Boolean = false) =
        Department(id = "D-$code", name = name, code = code, mailbox = mailbox, `private` = zRoutable)

    /**
     * Head ids take the form "R-<code>-HEAD"; the profile patches further down find a head by this
     * exact id. A head starts with OWN_DEPARTMENT only.
     */
    private fun head(code: String, title: String) = Position(
        id = "R-$code-HEAD",
        title = title,
        departmentId = "D-$code",
        powers = setOf(Power.OWN_DEPARTMENT),
        head = true,
    )

    /**
     * Staff positions set no powers or head flag here, so they keep whatever Position defaults to.
     */
    private fun staff(code: String, title: String) = Position(
        id = "R-$code-STAFF",
        title = title,
        departmentId = "D-$code",
    )

    fun forProfile(p: Profile, kindId: String? = null, domain: String = ""): OrgState {
        // A COMMON profile with a known kind starts from that kind's departments.
        val common: OrgKind? = if (p == Profile.COMMON) OrgKinds.byId(kindId) else null
        // When byId gives null, for example when kindId is null, this branch is skipped and COMMON
        // falls through to the when below, which yields the main position alone.
        if (common != null) {
            // The main position has no department and holds every Power entry.
            val main = Position("R-MAIN", common.mainAdmin, null, Power.entries.toSet(), main = true)
            val depts = common.departments.map { d ->
                dept(
                    d.code,
                    d.name,
                    // Mailbox local part joined to the domain; blank when either is blank.
                    mailbox = if (d.mailbox.isNotBlank() && domain.isNotBlank()) "${d.mailbox}@$domain" else "",
                )
            }
            // Positions are ordered main first, then one head and one staff per department in kind
            // order; departments A and B give R-MAIN, R-A-HEAD, R-A-STAFF, R-B-HEAD, R-B-STAFF.
            val positions = listOf(main) + common.departments.flatMap { d ->
                listOf(head(d.code, d.head), staff(d.code, d.staff))
            }
            return OrgState(depts, positions)
        }
        val main = Position("R-MAIN", p.mainAdmin, null, Power.entries.toSet(), main = true)
        // The when must list every Profile, COMMON included, because an unresolved COMMON kind
        // arrives here.
        return when (p) {
            Profile.PERSONAL, Profile.COMMON -> OrgState(positions = listOf(main))
            Profile.SMALL_BUSINESS -> OrgState(
                departments = listOf(dept("GEN", "Business")),
                positions = listOf(
                    main,
                    Position("R-MGR", "Manager", "D-GEN", setOf(Power.OWN_DEPARTMENT), true),
                    staff("GEN", "Staff"),
                ),
            )
            // This is the only profile with extra positions and a flagged department: 5
            // departments and 1 + 2 + 10 = 13 positions, with only D-CRW marked.
            Profile.SHIP_MANAGEMENT -> build(
                main,
                listOf(
                    Triple("OPS", "Operations", "Operations manager" to "Operator"),
                    Triple("TEC", "Technical", "Technical head" to "Superintendent"),
                    Triple("PUR", "Purchase", "Purchase head" to "Purchaser"),
                    Triple("CRW", "Crewing", "Crewing head" to "Crewing officer"),
                    Triple("QHS", "QHSE", "QHSE head" to "QHSE officer"),
                ),
                extraPositions = listOf(
                    Position("R-DPA", "DPA (Designated Person Ashore)", null, setOf(Power.DPA, Power.AUDIT)),
                    Position("R-CSO", "Company Security Officer", null, setOf(Power.SECURITY)),
                ),
                zRoutableCodes = setOf("CRW"),
            ).let { s ->
                // the QHSE head also carries RECORDS + AUDIT
                val pos = s.positions.map {
                    // The match depends on the "QHS" code above; changing that code would silently
                    // skip these extra powers.
                    if (it.id == "R-QHS-HEAD") it.copy(powers = it.powers + Power.RECORDS + Power.AUDIT) else it
                }
                s.copy(positions = pos)
            }
            Profile.VESSEL -> build(
                main,
                listOf(
                    Triple("DCK", "Deck", "Chief Officer" to "Deck officer or rating"),
                    Triple("ENG", "Engine", "Chief Engineer" to "Engineer or rating"),
                    Triple("GAL", "Galley and catering", "Chief Cook" to "Steward"),
                ),
            )
            Profile.COMPANY_OFFICE -> build(
                main,
                listOf(
                    Triple("ADM", "Admin", "Admin head" to "Admin staff"),
                    Triple("ACC", "Accounts", "Accounts head" to "Accountant"),
                    Triple("SAL", "Sales", "Sales head" to "Sales executive"),
                    Triple("OPS", "Operations", "Operations head" to "Operator"),
                ),
            )
            Profile.FREIGHT -> build(
                main,
                listOf(
                    Triple("OPS", "Operations", "Operations head" to "Coordinator"),
                    Triple("CUS", "Customs", "Customs head" to "Customs coordinator"),
                    Triple("SAL", "Sales", "Sales head" to "Sales executive"),
                    Triple("ACC", "Accounts", "Accounts head" to "Accountant"),
                ),
            )
            Profile.TRADING -> build(
                main,
                listOf(
                    Triple("TRD", "Trading desk", "Head of trading" to "Trader"),
                    Triple("CMP", "Compliance", "Compliance head" to "Compliance officer"),
                    Triple("FIN", "Finance", "Finance head" to "Accountant"),
                    Triple("OPS", "Operations", "Operations head" to "Operator"),
                ),
            ).let { s ->
                // the compliance head also carries RECORDS + AUDIT
                val pos = s.positions.map {
                    // This depends on the "CMP" code above in the same way.
                    if (it.id == "R-CMP-HEAD") it.copy(powers = it.powers + Power.RECORDS + Power.AUDIT) else it
                }
                s.copy(positions = pos)
            }
            Profile.PROFESSIONAL -> build(
                main,
                listOf(
                    Triple("PRA", "Practice", "Partner" to "Associate"),
                    Triple("ADM", "Office", "Office manager" to "Staff"),
                ),
            )
            Profile.NGO_FIELD -> build(
                main,
                listOf(
                    Triple("FLD", "Field office", "Field office head" to "Field staff"),
                    Triple("PRG", "Programmes", "Programme lead" to "Programme officer"),
                    Triple("FIN", "Finance", "Finance lead" to "Finance officer"),
                    Triple("LOG", "Logistics", "Logistics lead" to "Logistics officer"),
                ),
            )
            Profile.REMOTE_SITE -> build(
                main,
                listOf(
                    Triple("HSE", "HSE", "HSE lead" to "HSE officer"),
                    Triple("MNT", "Maintenance", "Maintenance lead" to "Technician"),
                    Triple("LOG", "Logistics", "Logistics lead" to "Storekeeper"),
                ),
            )
        }
    }

    /**
     * Expands (code, name, head title to staff title) triples into departments and positions,
     * keeping the order main, then extras, then each department's head and staff.
     */
    private fun build(
        main: Position,
        depts: List<Triple<String, String, Pair<String, String>>>,
        extraPositions: List<Position> = emptyList(),
        zRoutableCodes: Set<String> = emptySet(),
    ): OrgState {
        // Departments built here never get a mailbox, so it stays blank.
        return OrgState(
            departments = depts.map { (code, name, _) -> dept(code, name, zRoutable = code in zRoutableCodes) },
            positions = listOf(main) + extraPositions +
                depts.flatMap { (code, _, roles) -> listOf(head(code, roles.first), staff(code, roles.second)) },
        )
    }
}
