package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.records.PasswordHash
import com.dalrerio.mail.core.time.Clock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Hub(
    private val net: HubNet,
    private val store: EagleStore,
    private val clock: Clock,
    private val authMs: Long = 10 * 60 * 1000L,
    private val roamHoursDefault: Int = 24,
    private val event: (String, Map<String, String>) -> Unit = { _, _ -> },
) : AutoCloseable {

    // The whole state is replaced on each update, and @Volatile lets readers on other threads see
    // the latest one.
    @Volatile
    private var state = store.load()

    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()

    // Hands a member's ID over to a new person: the ID gets the new name and
    // password, keeps only the chosen devices and receives a handover note.
    // The Master's own ID cannot be handed over here.
    fun handOver(
        loginId: String,
        newName: String,
        newPassword: String,
        keepDevices: Set<String>,
        note: String = "",
        by: String = "master",
        title: String = "Crew change",
        boss: String = "Master",
    ): HandoverRecord {
        // Trimmed and lowercased so the "master" check and the member lookup match however the ID
        // was typed.
        val id = loginId.trim().lowercase()
        require(id != "master") { "The Master's own handover is made on the hub device" }
        val m = state.members.find { it.loginId == id } ?: throw IllegalArgumentException("No ID $id")
        require(m.active) { "$id is stopped. Resume it first" }
        val to = newName.trim()
        require(to.isNotEmpty()) { "Write the name of the person taking over" }
        require(newPassword.length >= 10) { "The new password needs 10 characters or more" }
        val now = clock.now()
        // Devices in keepDevices that the member does not have are ignored, and the kept list
        // follows the member's own order.
        val keep = m.devices.filter { it in keepDevices }
        val work = Handover.openWork(state, id).lines(boss)
        val pack = state.packs.find { it.loginId == id }
        val address = if (state.network.isEmpty()) id else "$id@${state.network}"
        // Pack notes and the Master's note are joined by a blank line; either may be absent,
        // giving an empty string when both are.
        val leftover = listOfNotNull(pack?.notes?.takeIf { it.isNotBlank() },
            note.trim().takeIf { it.isNotEmpty() }?.let { "From the $boss: $it" })
            .joinToString("\n\n")
        val mails = pack?.mails?.size ?: 0
        val body = Handover.noteBody(title, address, m.name, to, work, leftover,
            mails, pack?.leftOut ?: 0, pack?.filesLeftOut ?: 0)
        val noteMail = NetMail(newId(), "master", id, "$title: handover note for $address", body, now, priority = 1)
        // Pins survive only under the "own" sign-in mode with at least one device kept; otherwise
        // every pin keyed "<id>|…" is dropped in the update below.
        val ownPin = m.effectiveSignIn.mode == "own" && keep.isNotEmpty()
        // Unpaired is the removed count: with 3 devices and 1 kept, 1 is kept and 2 are unpaired.
        val record = HandoverRecord(id, m.name, to, now, by, mails, keep.size, m.devices.size - keep.size, work, ownPin)
        val hash = PasswordHash.make(newPassword.toCharArray())
        update { s -> s.copy(
            members = s.members.map { if (it.loginId == id) it.copy(
                name = to, passwordHash = hash, balance = "empty",
                devices = keep,
            ) else it },
            inbox = s.inbox + noteMail, packs = if (pack != null) s.packs - pack else s.packs,
            pins = if (ownPin) s.pins
                   else s.pins.filterKeys { it.substringBefore("|") != id },
            onLeave = s.onLeave - id,
            handovers = s.handovers + record,
        ) }
        // Sessions are closed after the state update, so anything they do next sees the new name,
        // password and device list.
        sessions.remove(id)?.forEach { it.close() }
        // This also shuts sessions on the devices just taken off this ID, unless another active
        // member still lists them.
        dropUnpaired()
        event(title, mapOf("loginId" to id, "from" to m.name, "to" to to, "by" to by,
            "mails" to "$mails", "kept" to "${keep.size}", "unpaired" to "${record.unpairedDevices}"))
        broadcastDirectory()
        return record
    }

    // The Master role itself is handed over: the Master ID takes the new name
    // and all of its open sessions are closed.
    fun handOverMaster(newName: String, by: String = "master", title: String = "Crew change"): HandoverRecord {
        val to = newName.trim()
        require(to.isNotEmpty()) { "Write the name of the person taking over" }
        // Throws NoSuchElementException if no member has the ID "master".
        val m = state.members.first { it.loginId == "master" }
        // Every Master device counts as kept, and no mails or open work are recorded.
        val record = HandoverRecord("master", m.name, to, clock.now(), by, 0, m.devices.size, 0, emptyList())
        update { s -> s.copy(
            members = s.members.map { if (it.loginId == "master") it.copy(name = to) else it },
            handovers = s.handovers + record)
        }
        sessions["master"]?.forEach { it.close() }
        sessions.remove("master")
        event("$title of the Master", mapOf("from" to m.name, "to" to to, "by" to by))
        broadcastDirectory()
        return record
    }

    // Sign-in reset requests waiting for the Master.
    fun resetRequests(): List<ResetRequest> = state.resets

    // The Master approves a reset; it can then be used once within 24 hours.
    fun approveReset(loginId: String, by: String) {
        require(state.members.any { it.loginId == loginId && it.role != Role.MASTER }) { "No ID $loginId" }
        val now = clock.now()
        update { s -> s.copy(resets = s.resets.map {
            if (it.loginId == loginId) it.copy(approvedAt = now, approvedBy = by) else it
        }) }
        event("Sign-in reset approved", mapOf("loginId" to loginId, "by" to by))
    }

    // The Master refuses; the request is dropped.
    fun refuseReset(loginId: String) {
        update { s -> s.copy(resets = s.resets.filterNot { it.loginId == loginId }) }
        event("Sign-in reset refused", mapOf("loginId" to loginId))
    }

    // A device asks for a sign-in reset. An approval less than 24 hours old is
    // used up; otherwise a request is put on the Master's desk.
    private fun resetAsked(loginId: String, device: String): Wire.Reset {
        val now = clock.now()
        val r = state.resets.find { it.loginId == loginId }
        // An approval counts as used only when set (approvedAt > 0) and at most 24 × 3,600,000 =
        // 86,400,000 ms old.
        return if (r != null && r.approvedAt > 0 && now - r.approvedAt <= 24 * 3_600_000L) {
            update { s -> s.copy(resets = s.resets.filterNot { it.loginId == loginId }) }
            event("Sign-in reset used", mapOf("loginId" to loginId, "device" to device))
            Wire.Reset(true, "Approved by ${r.approvedBy}")
        } else {
            // A request still waiting for approval is left untouched, keeping its first time and
            // device; a missing or expired one is replaced by a fresh request.
            if (r == null || r.approvedAt > 0) {
                update { s ->
                    s.copy(resets = s.resets.filterNot { it.loginId == loginId } + ResetRequest(loginId, now, device))
                }
                event("Sign-in reset asked", mapOf("loginId" to loginId, "device" to device))
            }
            Wire.Reset(false, "The Master has been asked. Try again once it is approved.")
        }
    }

    // The Master's decision on a mail waiting to go outside. The sender's open
    // sessions are told of it.
    fun approve(id: String): PendingOutside = decide(id) { p -> p.copy(state = "inTransit") }

    fun returnToSender(id: String, note: String): PendingOutside =
        decide(id) { p -> p.copy(state = "returned", note = note.trim().ifBlank { "Returned to sender" }) }

    private fun decide(id: String, f: (PendingOutside) -> PendingOutside): PendingOutside {
        // Only mails still "waiting" can be decided, so a second decision on the same mail throws.
        val p = state.outside.find { it.mail.id == id && it.state == "waiting" }
            ?: throw IllegalArgumentException("Nothing waiting with id $id")
        val done = f(p).copy(at = clock.now())
        update { s -> s.copy(outside = s.outside.map { if (it.mail.id == id) done else it }) }
        sessions[p.mail.from]?.forEach { s -> s.send(Wire.OutsideState(id, done.state, done.note)) }
        return done
    }

    // Every session whose own device is no longer on any active member is
    // shut and removed.
    private fun dropUnpaired() {
        val s = state
        for ((login, list) in sessions) {
            // A session stays open while any active member lists its device, not only the member
            // it signed in as.
            for (x in list.filter { sx -> s.members.none { it.active && sx.device in it.devices } }) {
                x.close()
                sessions[login]?.remove(x)
            }
        }
    }

    // A session leaving the network takes its device off the ID, unless it is
    // roaming or belongs to the Master.
    private fun left(s: Session) {
        if (s.roaming || s.loginId == "master") return
        revokeDevice(s.loginId, s.device)
        event("Device left the network", mapOf("loginId" to s.loginId, "device" to DeviceIdentity.shortForm(s.device)))
    }

}
