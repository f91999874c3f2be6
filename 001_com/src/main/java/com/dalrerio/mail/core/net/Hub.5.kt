package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.licence.SeatLease
import com.dalrerio.mail.core.licence.SeatReply
import com.dalrerio.mail.core.ref.BlockIssuer
import com.dalrerio.mail.core.ref.NumberBlock
import com.dalrerio.mail.core.time.Clock
import com.dalrerio.mail.core.update.SharedUpdate
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// This file is an excerpt of the class Hub. It holds the part that pushes shared
// updates, seat answers, sanctions lists and company data to sessions, issues
// number blocks, lists the directory, accepts submitted mail, manages legacy
// devices and pairs devices by invitation.
//
// Members used here but declared in other parts of the class:
//   private fun update(f: (HubState) -> HubState)
//   private fun route(mail: NetMail): Pair<String, String>?
//   companion object
//   private inner class Session
class Hub(
    store: RelayStore,
    private val identity: DeviceIdentity,
    private val clock: Clock,
    private val event: (String, Map<String, String>) -> Unit,
    /**
     * The Master's sanctions lists as (version, bytes), read fresh whenever a
     * member asks; null when the Master holds none.
     */
    private val lists: () -> Pair<String, ByteArray>?,
    /**
     * The Master's shared update files, read fresh whenever a member asks.
     */
    private val shared: () -> List<Pair<SharedUpdate, File>>,
    /**
     * Answers a device's seat question; a granted lease is signed by this
     * node. Null when this node does not hand out seats.
     */
    private val seats: ((String, Wire.SeatAsk) -> SeatReply)? = null,
    /** The Master's company records: kind -> (version, content). */
    private val company: () -> Map<String, Pair<String, String>>,
) : AutoCloseable {

    /** The whole hub state as one value. */
    @Volatile
    private var state: HubState = HubState(issuer = store.loadState())
    private val lock = Any()
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()

    /** Recently seen (senderLogin/mailId): duplicate-submit protection. */
    private val seen = object : LinkedHashMap<String, Boolean>(2048, 0.75f, false) {
        // At most 4096 keys are kept, in insertion order, so the oldest is dropped first. A mail
        // resubmitted after 4096 newer ones is routed again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 4096
    }

    private fun sendUpdate(s: Session, w: Wire.UpdateAsk) {
        // A throwing supplier counts as no shared files rather than failing the session.
        val files = runCatching { shared() }.getOrDefault(emptyList())
        if (w.name.isBlank()) {
            // List request, which also subscribes the session to later lists.
            updateListeners.add(s)
            s.send(Wire.UpdateList(files.map { it.first }))
            return
        }
        val f = files.find { it.first.name == w.name }?.second
        // An unknown or unsafe name, or a path that is not a regular file, gets an empty part with
        // total length 0.
        if (f == null || !SharedUpdate.safeName(w.name) || !f.isFile) {
            s.send(Wire.UpdatePart(w.name, w.offset, 0, ""))
            return
        }
        // The part size is clamped to 1 byte..4 MiB. A length of 0 reads 1 byte, and 10,000,000
        // reads 4,194,304.
        val want = w.length.coerceIn(1, 4_194_304)
        val bytes = RandomAccessFile(f, "r").use { ra ->
            if (w.offset < 0 || w.offset >= ra.length()) ByteArray(0)
            else {
                ra.seek(w.offset)
                // Reads only what remains. For a 10-byte file, offset 8 and want 100, this reads 2
                // bytes.
                ByteArray(minOf(want.toLong(), ra.length() - w.offset).toInt()).also { ra.readFully(it) }
            }
        }
        s.send(Wire.UpdatePart(w.name, w.offset, f.length(), Base64.getEncoder().encodeToString(bytes)))
        // This is logged only for the part that reaches the end of the file, not for every part.
        if (w.offset + bytes.size >= f.length()) {
            event("Update shared with a device", mapOf("loginId" to s.loginId, "file" to w.name))
        }
    }

    /** Member devices that asked for the update list: sent every new list
     *  until a send to them fails. */
    private val updateListeners = java.util.Collections.newSetFromMap(
        ConcurrentHashMap<Session, Boolean>(),
    )

    private fun sendSeat(s: Session, w: Wire.SeatAsk) {
        // Without a seat handler the question gets no reply at all.
        val answer = seats ?: return
        seatAsks[s] = w          // remembered, so pushSeats can answer it again
        val reply = runCatching { answer(s.device, w) }
            .getOrElse { SeatReply.Refused("The Master could not answer: ${it.message}") }
        when (reply) {
            is SeatReply.Lease -> {
                val (json, sig) = SeatLease.sign(reply.lease, identity.privateKey)
                s.send(Wire.Seat(json, sig))
            }
            is SeatReply.Refused -> {
                s.send(Wire.SeatRefused(reply.reason, reply.licenceText))
                event("Seat refused",
                    mapOf("loginId" to s.loginId, "reason" to reply.reason))
            }
        }
    }

    /** The last seat question per session; pushSeats answers them all again. */
    private val seatAsks = ConcurrentHashMap<Session, Wire.SeatAsk>()

    fun pushSeats() {
        // This iterates over a copy so entries can be removed during the loop. Closed sessions are
        // forgotten here.
        for ((s, w) in seatAsks.entries.toList()) {
            if (s.socket.isClosed) { seatAsks.remove(s); continue }
            sendSeat(s, w)
        }
    }

    /** Send the current update list to every subscribed session. */
    fun pushUpdates() {
        val files = runCatching { shared() }.getOrDefault(emptyList())
        val list = Wire.UpdateList(files.map { it.first })
        // The first failed send unsubscribes the session.
        for (s in updateListeners.toList()) if (!s.send(list)) updateListeners.remove(s)
    }

    /** Send the sanctions lists in base64 parts when the session's version
     *  differs; otherwise answer with an empty part for the version it has. */
    private fun sendLists(s: Session, have: String) {
        val l = runCatching { lists() }.getOrNull()
        // Missing or unreadable lists are answered like an up-to-date version, echoing the
        // caller's own version.
        if (l == null || l.first == have) {
            s.send(Wire.ListsPart(have, 0, 0, ""))
            return
        }
        // The bytes are split into 4 MiB parts before encoding. 9 MiB gives 3 parts of 4, 4 and 1
        // MiB.
        val chunks = l.second.toList().chunked(4_194_304).map {
            Base64.getEncoder().encodeToString(it.toByteArray())
        }
        for ((i, c) in chunks.withIndex()) {
            // Sending stops at the first failed part, and the share is then not logged.
            if (!s.send(Wire.ListsPart(l.first, i, chunks.size, c))) return
        }
        event("Sanctions lists shared", mapOf("loginId" to s.loginId, "version" to l.first))
    }

    private fun sendCompany(to: List<Session>) {
        val c = runCatching { company() }.getOrDefault(emptyMap())
        for ((kind, ver) in c) {
            val frame = Wire.Company(kind, ver.first, ver.second)
            for (s in to) s.send(frame)
        }
    }

    /** Push the company records to every connected session. */
    fun pushCompany() = sendCompany(sessions.values.flatten())

    /**
     * Issue a number block to a member. Done under the lock, so the issuer
     * always continues from the current state.
     */
    fun issueBlock(loginId: String, seriesId: String, period: String, size: Int = 50): NumberBlock =
        synchronized(lock) {
            val issuer = BlockIssuer(state.issuer)
            // The block size is clamped to 10..500. A request for 5 gets 10, and 1000 gets 500.
            val block = issuer.issue(seriesId, period, loginId, size.coerceIn(10, 500))
            update { st ->
                st.copy(issuer = issuer.state())
            }
            event("Number block issued", mapOf(
                "loginId" to loginId, "series" to seriesId, "period" to period,
                "from" to block.first.toString(), "to" to block.last.toString(),
            ))
            block
        }

    /** The contact list a member sees: active members and groups. */
    fun directory(): Pair<List<MemberInfo>, List<GroupInfo>> {
        // The volatile state is read once so members and groups come from the same snapshot.
        val st = state
        return st.members.filter { it.active }.map { it.info } to st.groups
    }

    /** Accept mail from a connected (and registered) member for routing. */
    fun submit(fromLogin: String, raw: NetMail): Pair<String, String>? {
        // Sender and send time come from the connection and clock, never from the submitted mail.
        val mail = raw.copy(from = fromLogin, sentAt = clock.now())
        val key = "$fromLogin/${mail.id}"
        val isDup = synchronized(seen) { seen.containsKey(key) }
        if (isDup) return null          // already seen: drop, don't re-route
        // A non-null route result is returned without marking the mail seen, so a resubmit is
        // routed again.
        route(mail)?.let { return it }
        synchronized(seen) { seen[key] = true }
        return null
    }

    /** Register a paired v0.22 tablet. */
    fun addLegacy(d: LegacyDevice) = update { st -> st.copy(legacyDevices = st.legacyDevices + d) }

    /** Drop a paired v0.22 tablet and log it. */
    fun removeLegacy(deviceId: String) {
        update { st -> st.copy(legacyDevices = st.legacyDevices.filterNot { it.deviceId == deviceId }) }
        event("v0.22 tablet unpaired", mapOf("device" to deviceId))
    }

    // ── client sessions ──

    private fun deny(out: DataOutputStream, code: String, reason: String): Result<Unit> =
        runCatching { Frames.write(out, Wire.Denied(code, reason)) }

    /**
     * The lock makes finding and removing the invitation one step, so a token pairs only one
     * device.
     */
    private fun pair(p: Wire.Pair, fp: String): String? = synchronized(lock) {
        val now = clock.now()
        val inv = state.invitations.firstOrNull {
            // The input is upper-cased before comparing. An invitation expiring exactly now no
            // longer matches.
            it.token == p.token.uppercase() && it.expiresAt > now
        } ?: return null
        // Removing the invitation makes it single-use.
        update { st ->
            st.copy(
                invitations = st.invitations.filterNot { it.token == inv.token },
                members = st.members + HubMember(inv.loginId, inv.displayName, fp, now),
            )
        }
        event("Device paired", mapOf(
            "loginId" to inv.loginId, "device" to p.deviceName.take(60),
            "fingerprint" to DeviceIdentity.shortForm(fp),
        ))
        inv.loginId
    }
}
