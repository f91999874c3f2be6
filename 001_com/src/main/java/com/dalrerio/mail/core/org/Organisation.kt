package com.dalrerio.mail.core.org

import com.dalrerio.mail.core.plan.Profile
import kotlin.math.min

/**
 * Structure, people, powers, deputies, legal holds, and dual approval
 * on sensitive deletion.
 *
 * Design rules:
 *  - **Authority derives from the position, never from the person**, and
 *    powers and headships are granted by the main administrator.
 *  - **One main administrator** position; it is handed over rather than
 *    duplicated.
 *  - **Department heads** manage their own department; a department's people
 *    are those whose position belongs to it.
 *  - **Private data** is a power: without it, a person sees only the private
 *    data of departments they hold a position in ([canSeePrivate]).
 *  - **Dual approval**: a deletion needs a department head role and a top
 *    role (main admin or a deletion/records approver), cast by two distinct
 *    people, never the requester.
 *  - **Legal hold** freezes an item against deletion until lifted by the
 *    main admin or someone holding the records power.
 *
 * Pure state machine; [save] persists, [log] appends to the audit trail,
 * [now] injects the clock.
 */
class Organisation(
    initial: OrgState,
    private val save: (OrgState) -> Unit = {},
    private val log: (event: String, by: String, data: Map<String, String>) -> Unit = { _, _, _ -> },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Readers take the latest snapshot without locking; writes go only through change.
    @Volatile var state: OrgState = initial
        private set

    val isSetUp: Boolean get() = state.positions.isNotEmpty()

    // ── Lookups ──────────────────────────────────────────────────────────

    fun department(id: String?): Department? = state.departments.find { it.id == id }
    fun position(id: String?): Position? = state.positions.find { it.id == id }
    fun person(id: String?): Person? = state.people.find { it.id == id }
    // The query is trimmed and compared case-insensitively among active people.
    fun byAddress(address: String): Person? =
        state.people.find { it.active && it.address.equals(address.trim(), true) }

    fun departmentOf(p: Person): Department? = department(position(p.positionId)?.departmentId)
    fun peopleIn(departmentId: String?): List<Person> =
        state.people.filter { it.active && position(it.positionId)?.departmentId == departmentId }

    val mainAdmin: Person?
        get() {
            val mainPos = state.positions.find { it.main } ?: return null
            // Returns null when the main position exists but no active person holds it.
            return state.people.find { it.active && it.positionId == mainPos.id }
        }

    // ── Authority ────────────────────────────────────────────────────────

    /**
     * The powers [personId] exercises at [at]: their own position's powers
     * plus those of anyone they are an active deputy for.
     */
    fun powersOf(personId: String, at: Long = now()): Set<Power> {
        val p = person(personId) ?: return emptySet()
        if (!p.active) return emptySet()
        val own = position(p.positionId) ?: return emptySet()
        // Delegation goes one level only: a deputy gains the covered person's own position, not
        // that person's deputyships.
        val delegated = activeDeputyships(personId, at)
            .mapNotNull { person(it.forId)?.let { covered -> position(covered.positionId) } }
        return (listOf(own) + delegated).flatMap {
            // A main position yields every Power regardless of its stored list.
            if (it.main) Power.entries else it.powers
        }.toSet()  // a main position carries every power
    }

    /** The positions whose powers [personId] exercises at [at], own + delegated. */
    private fun heldPositions(personId: String, at: Long = now()): List<Position> {
        val p = person(personId) ?: return emptyList()
        if (!p.active) return emptyList()
        val own = position(p.positionId) ?: return emptyList()
        return listOf(own) + activeDeputyships(personId, at)
            .mapNotNull { person(it.forId)?.let { covered -> position(covered.positionId) } }
    }

    fun activeDeputyships(personId: String, at: Long = now()): List<Deputy> =
        state.deputies.filter { it.deputyId == personId && it.from <= at && at < it.to }

    fun isMain(personId: String, at: Long = now()): Boolean =
        heldPositions(personId, at).any { it.main }

    /** Can act on [departmentId]: main admin, anyone with ALL_DEPARTMENTS,
     *  or the head (or an OWN_DEPARTMENT holder) of that department. */
    fun canManage(personId: String, departmentId: String?, at: Long = now()): Boolean {
        val held = heldPositions(personId, at)
        if (held.any { it.main || Power.ALL_DEPARTMENTS in it.powers }) return true
        // && binds tighter than ||, so this reads (same department and head) or (OWN_DEPARTMENT
        // and same department). A null department is manageable only by main or ALL_DEPARTMENTS
        // holders.
        return departmentId != null && held.any { it.departmentId == departmentId && it.head || Power.OWN_DEPARTMENT in it.powers && it.departmentId == departmentId }
    }

    /**
     * May [personId] see private data of [departmentId]?
     * Without PRIVATE_DATA a person sees only the private data of
     * departments they hold a position in.
     */
    fun canSeePrivate(personId: String, departmentId: String, at: Long = now()): Boolean =
        isMain(personId, at) || Power.PRIVATE_DATA in powersOf(personId, at) ||
            heldPositions(personId, at).any { it.departmentId == departmentId }

    /** Reference department code for ID generation; GEN if unknown. */
    fun refCodeFor(address: String): String =
        byAddress(address)?.let { departmentOf(it)?.code } ?: "GEN"

    // ── Structure editor ─────────────────────────────────────────────────

    private fun need(ok: Boolean, why: String) { if (!ok) throw OrgException(why) }

    // save runs under the lock, so persisted snapshots follow the order of changes. If save
    // throws, state is already replaced and nothing is logged.
    private fun change(event: String, by: String, data: Map<String, String>, apply: (OrgState) -> OrgState) {
        synchronized(this) {
            state = apply(state)
            save(state)
        }
        // log runs outside the lock, so audit entries from concurrent changes may arrive in a
        // different order than the state changes.
        log(event, by, data)
    }

    private fun newId(prefix: String): String {
        // Ids are checked against every entity kind, so an id is unique across departments,
        // positions, people, deputies and deletions.
        val used = state.run { departments.map { it.id } + positions.map { it.id } +
            people.map { it.id } + deputies.map { it.id } + deletions.map { it.id } }
        var n = 0
        while (true) {
            // Time in base 36 plus a random 0..999 in base 36, e.g. now=1000 and random 5 give
            // "P-rs5". Retries add a counter suffix, starting at "2".
            val id = prefix + "-" + now().toString(36) + (0..999).random().toString(36) +
                if (n++ > 0) n.toString(36) else ""
            if (id !in used) return id
        }
    }

    /** Sets up the default structure for [profile], with the director in the main admin position. */
    fun start(profile: Profile, directorName: String, directorAddress: String, kindId: String? = null) {
        need(!isSetUp, "The company structure is already set up")
        val defaults = OrgDefaults.forProfile(profile, kindId, directorAddress.substringAfter('@', "").lowercase())
        val main = defaults.positions.first { it.main }
        val me = Person(
            id = newId("P"),
            name = directorName.trim().ifBlank { main.title },
            address = directorAddress.trim(),
            positionId = main.id,
        )
        change("Company structure started", me.name, mapOf("profile" to profile.name)) {
            // This replaces the whole state with the defaults; the director is the only person.
            defaults.copy(people = listOf(me))
        }
    }

    /**
     * Authority rule: a department may be created or changed only by the
     * main admin. The code must be unique among departments.
     */
    fun saveDepartment(by: String, d: Department) {
        need(isMain(by), "Only the main admin adds or renames departments")
        need(d.name.isNotBlank(), "A department needs a name")
        val code = d.code.trim().uppercase()
        need(code.matches(Regex("[A-Z0-9]{2,6}")),
            "The code must be 2 to 6 letters or digits, for example OPS")
        // Codes are compared after normalisation, excluding the department itself.
        need(state.departments.none { it.code == code && it.id != d.id },
            "Another department already uses $code")
        val dept = d.copy(id = d.id.ifBlank { newId("D") }, name = d.name.trim(),
            code = code, mailbox = d.mailbox.trim().lowercase())
        // This is checked before the id is assigned, so a blank id always counts as an addition.
        val event = if (department(d.id) == null) "Department added" else "Department changed"
        change(event, by, mapOf("department" to dept.name, "code" to code)) { st ->
            st.copy(departments = st.departments.filter { it.id != dept.id } + dept)
        }
    }

    fun removeDepartment(by: String, id: String) {
        need(isMain(by), "Only the main admin removes departments")
        // Only active people count. Inactive people may still point at positions removed below.
        need(peopleIn(id).isEmpty(), "Move or sign out the people in this department first")
        val d = department(id) ?: return
        change("Department removed", by, mapOf("department" to d.name)) { st ->
            st.copy(departments = st.departments.filter { it.id != id },
                positions = st.positions.filter { it.departmentId != id })
        }
    }

    /**
     * Who may edit a position follows who may grant it. Assigning admin
     * powers, making someone a head, or changing an existing power-bearing
     * line stays with the main admin alone. Anyone who may manage a
     * department may create its ordinary lines, move them between
     * departments, or retitle them. If the old or new department is outside
     * that scope, the layout was not theirs.
     */
    fun savePosition(by: String, p: Position) {
        val old = position(p.id)
        need(p.title.isNotBlank(), "A position needs a title")
        need(p.departmentId == null || department(p.departmentId) != null, "Choose a department")
        val grantingAuthority = (p.powers.isNotEmpty() || p.head || p.main) ||
            (old?.powers?.isNotEmpty() == true || old?.head == true)
        if (grantingAuthority) {
            need(isMain(by), "Only the main admin changes powers and department heads")
        } else {
            need(
                canManage(by, p.departmentId) && (old == null || canManage(by, old.departmentId)),
                "You can only add positions in your own department"
            )
        }
        // The main flag can only stay on the existing main line. It can never be added to another
        // line or cleared from this one.
        need(!p.main || old?.main == true, "There is only one main admin position")
        need(old?.main != true || p.main, "The main admin position can't be removed; hand it to someone else instead")
        val pos = p.copy(id = p.id.ifBlank { newId("R") }, title = p.title.trim())
        change(if (old == null) "Position added" else "Position changed", by,
            mapOf("position" to pos.title, "powers" to pos.powers.joinToString(",") { it.name },
                "head" to pos.head.toString())) { st ->
            st.copy(positions = st.positions.filter { it.id != pos.id } + pos)
        }
    }

    /**
     * Removal follows the same line. A person who may manage the
     * department can remove positions without powers or headship inside it;
     * admin positions and department heads stay with the main admin alone.
     */
    fun removePosition(by: String, id: String) {
        val p = position(id) ?: return
        need(!p.main, "The main admin position can't be removed")
        // Only active holders block removal.
        need(state.people.none { it.active && it.positionId == id }, "Someone holds this position; move them first")
        // An ordinary line with no department needs main or ALL_DEPARTMENTS, through canManage.
        need(if (p.powers.isEmpty() && !p.head) canManage(by, p.departmentId) else isMain(by),
            "You can't remove this position")
        change("Position removed", by, mapOf("position" to p.title)) { st ->
            st.copy(positions = st.positions.filter { it.id != id })
        }
    }

    fun savePerson(by: String, person: Person) {
        need(person.name.isNotBlank() && person.address.isNotBlank(), "A person needs a name and an address")
        val to = position(person.positionId) ?: throw OrgException("Choose a position")
        val old = person(person.id)
        val from = old?.let { position(it.positionId) }
        // Address uniqueness is case-insensitive and only among active people, so a leaver's
        // address can be reused.
        need(state.people.none { it.active && it.id != person.id && it.address.equals(person.address.trim(), true) },
            "${person.address} is already in the company")
        // Granting power is a main-admin act; an ordinary line may only be
        // filled by a department manager, for their own department.
        val grantingAuthority = to.main || to.head || to.powers.isNotEmpty() ||
            from?.main == true || from?.head == true || from?.powers?.isNotEmpty() == true
        need(from?.main != true || to.main, "Hand the main admin position over from the current holder")
        // A person editing their own line must not end with more power than
        // they had. Editing your own line is allowed (correcting a typo,
        // moving yourself); raising yourself is not.
        if (old != null && old.id == by && from != null) {
            // On a self-edit, a different position must carry a subset of the current powers,
            // headship only if already head, and never main. The check at 246 still applies
            // afterwards.
            need(to.id == from.id ||
                    (from.powers.containsAll(to.powers) && (!to.head || from.head) && !to.main),
                "Nobody can give themselves more power")
        }
        need(
            if (grantingAuthority) isMain(by) else canManage(by, to.departmentId) && (from == null || canManage(by, from.departmentId)),
            if (grantingAuthority) "Only the main admin gives an admin or head position"
            else "You can only manage people in your own department"
        )
        // Only one active person may sit on the main position; a change of holder goes through
        // handOverMain.
        if (to.main) need(state.people.none { it.active && it.positionId == to.id && it.id != person.id },
            "Hand the main admin position over from the current holder")
        val p = person.copy(id = person.id.ifBlank { newId("P") }, name = person.name.trim(),
            address = person.address.trim().lowercase())
        change(if (old == null) "Person added" else "Person changed", by,
            mapOf("person" to p.name, "address" to p.address, "position" to to.title)) { st ->
            st.copy(people = st.people.filter { it.id != p.id } + p)
        }
    }

    /**
     * Main-admin handover: the main admin steps down onto another position,
     * and [toId] takes over the main admin position within one change.
     * @param oldHolderNewPosition where the outgoing main admin lands.
     */
    fun handOverMain(by: String, toId: String, oldHolderNewPosition: String) {
        val current = mainAdmin ?: throw OrgException("No main admin")
        // This compares against the actual holder, not isMain, so a deputy covering the main admin
        // cannot hand the position over.
        need(by == current.id, "Only the main admin hands the position over")
        val next = person(toId)?.takeIf { it.active } ?: throw OrgException("Choose who takes over")
        // The outgoing holder must land on an existing position other than the main one.
        need(position(oldHolderNewPosition)?.let { !it.main } == true, "Choose a new position for yourself")
        // Both people move in one change, so the main position is never held by two people or by
        // nobody in between.
        change("Main admin handed over", by, mapOf("from" to current.name, "to" to next.name)) { st ->
            st.copy(people = st.people.map {
                when (it.id) {
                    current.id -> it.copy(positionId = oldHolderNewPosition)
                    next.id -> it.copy(positionId = current.positionId)
                    else -> it
                }
            })
        }
    }

    /**
     * A person leaves; someone else records it. The record is never
     * erased — they are deactivated, and their deputyships end.
     */
    fun leave(by: String, personId: String) {
        val p = person(personId)?.takeIf { it.active } ?: return
        // The main holder must hand over before leaving.
        need(position(p.positionId)?.main != true, "Hand the main admin position over first")
        need(by != personId, "Someone else records your leaving")
        need(canManage(by, position(p.positionId)?.departmentId) || isMain(by),
            "You can only sign out people in your own department")
        change("Person left", by, mapOf("person" to p.name, "address" to p.address)) { st ->
            st.copy(
                people = st.people.map {
                    if (it.id == personId) it.copy(active = false, leftAt = now()) else it
                },
                deputies = st.deputies.filter { it.forId != personId && it.deputyId != personId },
            )
        }
    }

    // ── Deputies ─────────────────────────────────────────────────────────

    fun addDeputy(by: String, forId: String, deputyId: String, from: Long, to: Long, note: String = "") {
        need(by == forId || isMain(by), "Only the person or the main admin names a deputy")
        need(forId != deputyId, "Choose someone else as deputy")
        need(person(forId)?.active == true && person(deputyId)?.active == true, "Both people must be in the company")
        // The Long suffix is needed: 120 * 86_400_000 is 10_368_000_000, which overflows Int. Any
        // positive span up to 120 days passes; the check does not enforce a one-day minimum.
        need(to > from && to - from <= 120L * 86_400_000L, "A deputy covers between one day and 120 days")
        val d = Deputy(id = newId("DP"), forId = forId, deputyId = deputyId,
            from = from, to = to, note = note.trim())
        // Both people were checked active just above.
        change("Deputy named", by, mapOf("for" to person(forId)!!.name,
            "deputy" to person(deputyId)!!.name, "from" to from.toString(), "to" to to.toString())) { st ->
            st.copy(deputies = st.deputies + d)
        }
    }

    fun endDeputy(by: String, id: String) {
        val d = state.deputies.find { it.id == id } ?: return
        need(by == d.forId || isMain(by), "Only the person or the main admin ends a deputy")
        change("Deputy ended", by, mapOf("for" to (person(d.forId)?.name ?: ""),
            "deputy" to (person(d.deputyId)?.name ?: ""))) { st ->
            st.copy(deputies = st.deputies.map { if (it.id == id) it.copy(to = min(it.to, now())) else it })
        }
    }

    // ── Legal holds ──────────────────────────────────────────────────────

    /** Only the main admin or someone holding the records power. */
    fun setHold(by: String, key: String, on: Boolean) {
        need(isMain(by) || Power.RECORDS in powersOf(by), "Only the main admin or the records approver sets legal holds")
        // The same trim and uppercase as isHeld, so "abc " and "ABC" name one hold.
        val k = key.trim().uppercase()
        need(k.isNotEmpty(), "Name what is held, for example a reference ID or a vessel")
        change(if (on) "Legal hold set" else "Legal hold lifted", by, mapOf("key" to k)) { st ->
            st.copy(holds = if (on) st.holds + k else st.holds - k)
        }
    }

    // A blank key is never held, so requests without a hold key pass.
    fun isHeld(key: String): Boolean =
        key.isNotBlank() && state.holds.contains(key.trim().uppercase())

    // ── Deletion, four-eyes style ────────────────────────────────────────

    fun requestDelete(by: String, what: String, departmentId: String?,
                      record: Boolean, holdKey: String = ""): DeleteRequest {
        need(person(by)?.active == true, "Unknown person")
        need(!isHeld(holdKey), "This is under legal hold and can't be deleted")
        val req = DeleteRequest(id = newId("DR"), what = what.trim(),
            departmentId = departmentId, record = record, requestedBy = by,
            at = now(), holdKey = holdKey.trim().uppercase())
        change("Deletion requested", by, mapOf("what" to req.what, "request" to req.id)) { st ->
            st.copy(deletions = st.deletions + req)
        }
        return req
    }

    /** The roles [r] still needs approvals from. */
    fun missing(r: DeleteRequest): Set<String> = setOf("head", "top") - r.approvals.values.toSet()

    /**
     * Cast [by]'s approval. Each person approves once, in one role; the
     * request is approved only when both roles have been cast. The role is
     * derived from who approves, so a person qualifying for both still
     * needs a second person: one person can never reach the quorum alone.
     */
    fun approve(by: String, id: String): DeleteRequest {
        synchronized(this) {
        val r = state.deletions.find { it.id == id } ?: throw OrgException("No such request")
        need(r.state == DeleteRequest.State.WAITING, "This request is already decided")
        need(by != r.requestedBy, "The person who asked can't approve their own deletion")
        // Approvals are keyed by person id, so one person holds at most one role.
        need(by !in r.approvals, "You have already approved this; a second person must approve")
        // The hold is checked again here, so a hold set after the request blocks further
        // approvals.
        need(!isHeld(r.holdKey), "This is under legal hold and can't be deleted")
        val held = heldPositions(by)
        val canHead = r.departmentId != null &&
            held.any { it.departmentId == r.departmentId && it.head }
        val canTop = if (r.record) {
            held.any { it.main } || Power.RECORDS in powersOf(by)
        } else {
            held.any { it.main } || Power.APPROVE_DELETIONS in powersOf(by)
        }
        // A request with no department has no department head; the main
        // admin or a deletion approver may then fill the head role.
        val canDual = r.departmentId == null &&
            (held.any { it.main } || Power.APPROVE_DELETIONS in powersOf(by))
        // Head is filled before top. For a request with no department, a main admin approving
        // first takes "top", because canTop is checked before canDual. A second person with
        // APPROVE_DELETIONS then takes "head" through canDual, and the request is approved.
        val asRole = when {
            canHead && "head" !in r.approvals.values -> "head"
            canTop && "top" !in r.approvals.values -> "top"
            canDual && "head" !in r.approvals.values -> "head"
            else -> throw OrgException(
                if (r.record)
                    "Needs the department head and the main admin or records approver"
                else "Needs the department head and the main admin"
            )
        }
        val approvals = r.approvals + (by to asRole)
        val roles = approvals.values.toSet()
        // With only one role cast, the state stays WAITING.
        val decided = if ((setOf("head", "top") - roles).isEmpty())
            DeleteRequest.State.APPROVED else r.state
        val updated = r.copy(approvals = approvals, state = decided)
        change(if (decided == DeleteRequest.State.APPROVED) "Deletion approved" else "Deletion first approval",
            by, mapOf("what" to r.what, "request" to r.id, "as" to asRole)) { st ->
            st.copy(deletions = st.deletions.map { if (it.id == id) updated else it })
        }
        return updated
        }
    }

    fun refuse(by: String, id: String, reason: String) {
        synchronized(this) {
        val r = state.deletions.find { it.id == id } ?: return
        need(r.state == DeleteRequest.State.WAITING, "This request is already decided")
        // A single eligible person's refusal is final; holds are not consulted.
        need(isMain(by) || canManage(by, r.departmentId) || Power.RECORDS in powersOf(by),
            "You can't decide this request")
        change("Deletion refused", by, mapOf("what" to r.what, "request" to r.id,
            "reason" to reason.trim())) { st ->
            st.copy(deletions = st.deletions.map {
                if (it.id == id) it.copy(state = DeleteRequest.State.REFUSED) else it
            })
        }
        }
    }

    // Only the person's own position counts, and main positions are excluded even though powersOf
    // grants them DPA.
    val dpa: Person?
        get() = state.people.find { p ->
            p.active && position(p.positionId)?.let { !it.main && Power.DPA in it.powers } == true
        }
}
