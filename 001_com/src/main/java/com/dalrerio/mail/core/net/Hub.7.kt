package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.time.Clock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// This file shows part 8 of the class Hub: the admin operations for login IDs, groups,
// outside mail retries and handover packs. The members declared in other parts that this code uses are:
//   private fun update(f: (HubState) -> HubState)
//   private fun strip(address: String): String
//   private fun dropUnpaired()
//   private fun broadcastDirectory()
//   private fun deleteMemberState(loginId: String, s: HubState): HubState
//   private fun setGroupState(a: String, name: String, known: List<String>, role: Boolean, h: String, replyHours: Int, hub: Hub, s: HubState): HubState
//   private fun removeGroupState(hub: Hub, a: String, s: HubState): HubState
//   private fun retryState(id: String, done: PendingOutside, s: HubState): HubState
//   private fun takePackState(pack: HandoverPack, m: HubMember, st: HubState): HubState
//   private fun dropPackState(loginId: String, st: HubState): HubState
//   private inner class Session

/**
 * The hub server that clients connect to.
 */
class Hub(
    private val clock: Clock,
    /** Sends a mail that is for someone outside this hub. */
    private val sendOutside: (OutsideMail) -> Unit,
    /** Called for notable events. */
    private val event: (String, Map<String, String>) -> Unit = { _, _ -> },
) : AutoCloseable {

    // Read without a lock; each require check reads one snapshot, and the later update may see a
    // newer one.
    @Volatile
    private var state: HubState = HubState()
    /** Live connections, by the ID that opened them. */
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()

    // === Members ========================================================

    fun deleteMember(loginId: String) {
        require(loginId != "master") { "The Master's ID can't be deleted" }
        require(state.members.any { it.loginId == loginId }) { "No ID $loginId" }
        update { s -> deleteMemberState(loginId, s) }
        // Done after the state change so the deleted ID's open sessions are closed and no longer
        // kept in the live map.
        sessions.remove(loginId)?.forEach { it.close() }
        dropUnpaired()
        event("Login ID deleted", mapOf("loginId" to loginId))
        broadcastDirectory()
    }

    fun setGroup(address: String, name: String, members: List<String>, role: Boolean = false, head: String = "", replyHours: Int = 24) {
        val a = strip(address)
        require(LOGIN.matches(a)) { "A group address is like an ID: letters, digits, dots, dashes" }
        require(state.members.none { it.loginId == a }) { "$a is a login ID" }
        // Case is folded, unknown IDs are dropped without error and duplicates removed: ["Ann",
        // "ann", "zed"] with only "ann" known gives ["ann"].
        val known = members.map { it.lowercase() }
            .filter { l -> state.members.any { it.loginId == l } }.distinct()
        require(known.isNotEmpty()) { "A group needs at least one member" }
        val h = head.trim().lowercase()
        // A blank head means none; a named head must be an active ID but need not be in the
        // group's member list.
        require(h.isEmpty() || state.members.any { it.loginId == h && it.active }) { "No ID $h to be the head of $a" }
        update { s -> setGroupState(a, name, known, role, h, replyHours, this, s) }
        event("Group set", mapOf("group" to a, "members" to known.joinToString(","), "role" to role.toString()))
        broadcastDirectory()
    }

    fun removeGroup(address: String) {
        val a = strip(address)
        require(state.groups.any { strip(it.address) == a }) { "There is no group $a" }
        update { s -> removeGroupState(this, a, s) }
        event("Group removed", mapOf("group" to a))
        broadcastDirectory()
    }

    // === Outside-server friends ==========================================

    /** Mails waiting to go out to outside-server friends. */
    fun waitingOutside(): List<PendingOutside> = state.outside.filter { it.state == "waiting" }

    /** Mails whose outside send did not go through. */
    fun failedOutside(): List<PendingOutside> = state.outside.filter { it.state == "failed" }

    /** Try a failed outside send again. Returns the new record, or throws. */
    fun retry(id: String): PendingOutside {
        val p = state.outside.firstOrNull { it.mail.id == id && it.state == "failed" }
            ?: throw IllegalArgumentException("No failed outside mail with id $id")
        // A failed send does not throw: the record keeps state "failed" with a fresh note and
        // time.
        val done: PendingOutside = try {
            sendOutside(p.mail)
            event("Outside mail sent on a second try", mapOf("from" to p.mail.from, "to" to p.mail.to, "subject" to p.mail.subject))
            p.copy(state = "sent", note = "", at = clock.now())
        } catch (e: Exception) {
            // A null message gives an empty note; longer messages are cut to 200 characters.
            p.copy(note = (e.message ?: "").take(200), at = clock.now())
        }
        // The state is written whether the send worked or not.
        update { s -> retryState(id, done, s) }
        // Tell the sender who is online.
        sessions[p.mail.from]?.forEach {
            it.send(Wire.OutsideState(id, done.state, done.note))
        }
        return done
    }

    // === Handover packs ==================================================

    /**
     * Stores a **handover pack** sent by an active ID: their note plus their mails. The Master's own
     * mail stays on the hub device, so they're told so and nothing is stored. The pack waits here
     * for the next person.
     */
    private fun takePack(s: Session, w: Wire.HandoverPack): Wire.AdminResult {
        // Checked before the active lookup, so the Master is refused even if the Master's record
        // is inactive.
        if (s.loginId == "master") {
            return Wire.AdminResult(w.id, false, "The Master's own mail stays on the hub device; nothing needs sending.")
        }
        val m = state.members.firstOrNull { it.loginId == s.loginId && it.active }
            ?: return Wire.AdminResult(w.id, false, "This ID is not active.")
        // The ID's own name is stamped on each mail.
        val mails = w.mails.map { it.copy(fromName = m.name) }
        val pack = HandoverPack(
            fromId = m.loginId, fromName = m.name, at = clock.now(),
            notes = w.notes.take(8000), mails = mails, leftOut = w.leftOut,
            filesLeftOut = w.filesLeftOut, device = DeviceIdentity.shortForm(s.device),
        )
        update { st -> takePackState(pack, m, st) }
        event("Handover pack received", mapOf("loginId" to m.loginId, "mails" to mails.size.toString(), "device" to pack.device))
        return Wire.AdminResult(
            w.id, true,
            "Handover sent: ${mails.size} message${if (mails.size == 1) "" else "s"} and your note. " +
                "The next person gets them when the handover is made.",
        )
    }

    /** Handover packs waiting to be taken. */
    fun packs(): List<HandoverPack> = state.packs

    /** Drops the handover pack of [loginId]. */
    fun dropPack(loginId: String) {
        update { st -> dropPackState(loginId, st) }
        event("Handover pack removed", mapOf("loginId" to loginId))
    }

    companion object {
        /**
         * Lowercase only, 1 to 64 characters, starting with a letter or digit.
         */
        private val LOGIN = Regex("[a-z0-9][a-z0-9.@-]{0,63}")
    }
}
