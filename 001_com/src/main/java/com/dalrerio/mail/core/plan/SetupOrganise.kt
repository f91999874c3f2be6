package com.dalrerio.mail.core.plan

import com.dalrerio.mail.core.org.Department
import com.dalrerio.mail.core.org.Organisation
import com.dalrerio.mail.core.org.Position
import com.dalrerio.mail.core.org.Power

/** Reconciling departments during the organise setup step. */
object SetupOrganise {
    /** Applies the departments listed in a setup record to the organisation. Departments
     *  that are no longer listed are removed, listed ones are added or updated, and newly
     *  added ones get a head and a staff position. The main admin's position title then
     *  follows the organisation kind. */
    fun departments(o: Organisation, record: Map<String, String>, profile: Profile) {
        // Profiles whose setup has no departments page leave the organisation unchanged.
        if (SetupPages.Part.DEPARTMENTS !in SetupPages.partsFor(profile)) return
        // Every change is made in the main admin's name, so without one nothing is applied.
        val by = o.mainAdmin?.id ?: return
        val entry = record["departments"].orEmpty()
        val desired = SetupPages.departments(entry)
        // An empty entry leaves the existing departments untouched
        if (desired.isNotEmpty()) {
            // Unlisted departments are removed before listed ones are saved. A removal that fails
            // is ignored and that department stays.
            o.state.departments.filter { it.code !in desired.map { d -> d.code } }
                .forEach { d -> runCatching { o.removeDepartment(by, d.id) } }
            desired.forEach { d ->
                val old = o.state.departments.firstOrNull { it.code == d.code }
                // A new department starts with an empty id. It is looked up again by code after
                // saving to reach the stored copy.
                val dep = old ?: Department("", d.name, d.code)
                o.saveDepartment(by, dep.copy(name = d.name, mailbox = d.mailbox))
                if (old == null) {
                    // Newly added departments get a head and a staff position
                    o.state.departments.find { it.code == d.code }?.let { seeded ->
                        val (head, staff) = OrgKinds.titles(record["orgKind"], d.code, d.name)
                        o.savePosition(by, Position(
                            "", head, seeded.id, setOf(Power.OWN_DEPARTMENT), true))
                        o.savePosition(by, Position("", staff, seeded.id))
                    }
                }
            }
        }
        // The main admin's position title follows the organisation kind
        OrgKinds.byId(record["orgKind"])?.let { kind ->
            o.state.positions.firstOrNull { it.main }?.let { main ->
                if (main.title != kind.mainAdmin)
                    // Saved only when the title differs. An unknown organisation kind leaves it as
                    // it is.
                    o.savePosition(by, main.copy(title = kind.mainAdmin))
            }
        }
    }

    /** Whether the link chosen in the setup record is data-lean. */
    fun dataLean(record: Map<String, String>): Boolean =
        SetupPages.Link.entries.firstOrNull { it.name == record["link"] }?.dataLean ?: false
}
