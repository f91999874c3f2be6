package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.ref.NumberBlock
import com.dalrerio.mail.core.time.Clock
import com.dalrerio.mail.core.update.SharedUpdate
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLSocket

/** Steady connection to the Master's PC. Pairs if an invite was given, queues outgoing
 * mail, and reconnects until closed or denied.
 */
class MemberClient(
    initial: MemberState,
    private val identity: DeviceIdentity,
    private val save: (MemberState) -> Unit,
    private val listener: Listener,
    private val clock: Clock = Clock.SYSTEM,
    private val deviceName: String = "Eagle Mail desktop",
) : AutoCloseable {

    /** How this member reaches the hub: "vpn" when the hub reports a remote link, "lan"
     *  otherwise, "" while offline. */
    @Volatile var route: String = ""
        private set

    interface Listener {
        fun onStatus(online: Boolean, note: String) {}
        fun onWelcome(me: MemberInfo, members: List<MemberInfo>, groups: List<GroupInfo>) {}
        fun onDirectory(members: List<MemberInfo>, groups: List<GroupInfo>) {}
        fun onMail(mail: NetMail) {}
        fun onAccepted(id: String) {}
        fun onRefused(id: String, code: String, reason: String) {}
        /** Progress on an outside mail we asked to send (state, note). */
        fun onOutsideState(id: String, state: String, note: String) {}
        fun onDenied(code: String, reason: String) {}
        fun onSnapshot(data: String, at: Long) {}
        /** The list of update files the hub shares. */
        fun onUpdateList(files: List<SharedUpdate>) {}
        fun onUpdatePart(name: String, offset: Long, total: Long, data: String) {}
        /** One part of the hub's lists: part [index] of [count] for [version]. */
        fun onListsPart(version: String, index: Int, count: Int, data: String) {}
        fun onCompany(kind: String, version: String, data: String) {}
        /** Our own number block from the hub's books. */
        fun onBlock(block: NumberBlock) {}
        /** Called whenever a seat ask is due and the hub gives seats. Return the ask to
         * send, or null to stay quiet. */
        fun seatAsk(): Wire.SeatAsk? = null
        /** The hub granted a seat: the [lease] with its [sig], and the hub's [master] key. */
        fun onSeat(lease: String, sig: String, master: PublicKey) {}
        /** The hub refused the seat with [reason] and the company licence text in force. */
        fun onSeatRefused(reason: String, licenceText: String) {}
        /** How we reach the hub now (`route`: "lan" or "vpn"). */
        fun onRoute(route: String) {}
    }

    @Volatile private var running = false
    @Volatile private var socket: SSLSocket? = null
    @Volatile private var out: DataOutputStream? = null
    @Volatile private var pairToken: String? = null  // present until the first welcome or a denial
    @Volatile private var welcomed = false           // did the current session reach welcome?
    private val random = SecureRandom()
    private val lock = Any()
    private val adminWaits = ConcurrentHashMap<String, CompletableFuture<Wire.AdminResult>>()

    @Volatile var state: MemberState = initial
        private set

    /** The password for this session, kept in memory only; never written to state. */
    @Volatile var password: String = ""

    val isPaired get() = state.loginId.isNotEmpty() && state.hubFingerprint.isNotEmpty()
    val isOnline get() = out != null

    /**
     * The change and the save run under one lock, so concurrent updates are neither lost nor saved
     * out of order.
     */
    private fun update(f: (MemberState) -> MemberState) {
        synchronized(lock) { state = f(state); save(state) }
    }

    /** Store what an invite gave us, then connect; the first welcome completes pairing. */
    fun pair(invite: PairingInvite) {
        // loginId is cleared, so isPaired stays false until the first welcome sets it.
        update { it.copy(host = invite.host, port = invite.port,
            hubFingerprint = invite.hubFingerprint.uppercase(), loginId = "") }
        pairToken = invite.token
        start()
    }

    /** Ask the Master to reset this device over a one-off connection; returns the hub's
     *  answer. */
    fun askReset(): Wire.Reset {
        val s0 = state
        require(s0.loginId.isNotBlank() && s0.host.isNotBlank()) { "This PC is not paired to a network" }
        // The one-off socket checks the same pinned hub fingerprint as the main link. use() closes
        // it on every path.
        val sock = Tls.deviceContext(identity, s0.hubFingerprint).socketFactory.createSocket() as SSLSocket
        sock.use {
            Tls.restrict(sock)
            sock.connect(InetSocketAddress(s0.host, s0.port), CONNECT_MS)
            sock.soTimeout = 15_000
            sock.startHandshake()
            val tos = DataOutputStream(sock.getOutputStream().buffered())
            val tin = DataInputStream(sock.getInputStream().buffered())
            Frames.write(tos, Wire.ResetAsk(s0.loginId))
            val frame = Frames.read(tin)
            // If the stream ends before any frame, the call fails with "No answer".
            return (frame as? Wire.Reset) ?: when (frame) {
                is Wire.Denied -> throw EagleError(frame.code, frame.reason)
                else -> error("No answer from the Master's PC")
            }
        }
    }

    /** One connection: check [password] and disconnect. The hub answers Welcome or Denied;
     *  other frames are skipped. Returns the sign-in rule in force. */
    fun check(password: String): SignInRule {
        val s0 = state
        require(s0.loginId.isNotBlank() && s0.host.isNotBlank()) { "This device is not paired to a network" }
        Tls.deviceContext(identity, s0.hubFingerprint).socketFactory.createSocket().use { raw ->
            val sock = raw as SSLSocket
            Tls.restrict(sock)
            sock.connect(InetSocketAddress(s0.host, s0.port), CONNECT_MS)
            sock.soTimeout = 15_000
            sock.startHandshake()
            val tos = DataOutputStream(sock.getOutputStream().buffered())
            val tin = DataInputStream(sock.getInputStream().buffered())
            Frames.write(tos, Wire.Hello(s0.loginId, password))
            while (true) {
                // Other frames are skipped until a Welcome or Denied arrives. Each read is bounded
                // by the 15 s timeout.
                when (val frame = Frames.read(tin) ?: error("No answer from the Master's PC")) {
                    is Wire.Welcome -> {
                        update { it.copy(signIn = frame.signIn) }
                        return frame.signIn
                    }
                    is Wire.Denied -> throw EagleError(frame.code, frame.reason)
                    else -> Unit
                }
            }
        }
    }

    /** Begin the background connection loop. Does nothing when already running. */
    fun start() {
        if (running) return
        running = true
        Thread({ loop() }, "eagle-member").apply { isDaemon = true; start() }
    }

    private fun loop() {
        // The wait after each failed session doubles from here. Without a welcome, successive
        // failures wait 4 s, 8 s, 16 s, 32 s, then 60 s from then on. A welcomed session resets it
        // to 2 s.
        var backoff = 2_000L
        while (running) {
            welcomed = false
            val e = runCatching { session() }.exceptionOrNull()
            // Drop everything link-scoped: a stale route label or sender must not outlive
            // the session.
            runCatching { socket?.close() }
            out = null; socket = null; route = ""
            // When close() ended the session, the loop leaves without reporting an offline status.
            if (!running) break
            listener.onStatus(false, e?.message ?: "Link to the Master lost")
            // A session that reached the welcome reconnects after 2 s; one that keeps
            // failing before the welcome backs off up to a minute.
            backoff = if (welcomed) 2_000L else (backoff * 2).coerceAtMost(60_000L)
            // close() does not cut this sleep short. The loop only stops at the next running
            // check.
            Thread.sleep(backoff)
        }
    }

    private fun session() {
        val s = state
        val sock = Tls.deviceContext(identity, s.hubFingerprint).socketFactory.createSocket() as SSLSocket
        socket = sock
        Tls.restrict(sock)
        sock.connect(InetSocketAddress(s.host, s.port), CONNECT_MS)
        // Each blocked read gives up after 90 s, so a silent link raises an error and the loop
        // reconnects.
        sock.soTimeout = 90_000   // pings run every 45 s, so 90 s of silence means the link died
        sock.startHandshake()
        val tin = DataInputStream(sock.getInputStream().buffered())
        val tos = DataOutputStream(sock.getOutputStream().buffered())

        // While an invite token is held, every attempt sends Pair instead of Hello, until a
        // welcome or a denial clears it.
        val token = pairToken
        Frames.write(tos, if (token != null) Wire.Pair(token, deviceName, password)
            else Wire.Hello(s.loginId, password))

        // Keep the link alive: a ping every 45 s, and every 960th ping (12 h) a fresh
        // seat ask too.
        val pinger = Thread({
            // The tick count is per session, so the 12 h seat ask counts from the latest welcome.
            var tick = 0
            // The pinger stops once this session's socket has been replaced or cleared, or once
            // the client stops.
            while (running && socket === sock) {
                Thread.sleep(45_000)
                runCatching { Frames.write(tos, Wire.Ping) }
                // 960 × 45 s = 43,200 s, which is 12 h.
                if (++tick % 960 == 0) askSeat(tos)
            }
        }, "eagle-member-ping").apply { isDaemon = true }

        while (true) {
            when (val f = Frames.read(tin) ?: break) {
                is Wire.Welcome -> {
                    // Pairing is done, so later reconnects sign in with Hello and the stored
                    // loginId.
                    pairToken = null
                    welcomed = true
                    // The fingerprint stored is the one taken from the certificate the hub
                    // actually presented.
                    val seen = DeviceIdentity.fingerprintOf(sock.session.peerCertificates[0] as X509Certificate)
                    // State is saved before flush, askUpdate and askSeat. Those read hubFeatures
                    // and must see what this welcome reported.
                    update {
                        it.copy(hubFingerprint = seen, loginId = f.me.loginId,
                            network = f.network.ifBlank { it.network },
                            relayAddress = f.relayAddress.ifBlank { it.relayAddress },
                            hubFeatures = f.features,
                            signIn = f.signIn)
                    }
                    // out is only set after the welcome. Until then isOnline is false and sends
                    // just queue.
                    out = tos
                    // The pinger only starts after a welcome. A session that fails earlier never
                    // starts it.
                    pinger.start()
                    // A hub route of "remote" maps to "vpn". Anything else maps to "lan".
                    route = if (f.route == "remote") "vpn" else "lan"
                    listener.onRoute(route)
                    listener.onWelcome(f.me, f.members, f.groups)
                    listener.onStatus(true, "Connected to the Master")
                    flush()                          // send anything queued while offline
                    askUpdate("")                    // ask what the hub shares for updates
                    // hubKey must be set before askSeat, because a Seat frame is passed on only
                    // once a key is known.
                    hubKey = sock.session.peerCertificates[0].publicKey
                    askSeat(tos)
                }
                is Wire.Seat -> hubKey?.let { listener.onSeat(f.lease, f.sig, it) }
                is Wire.SeatRefused -> listener.onSeatRefused(f.reason, f.licenceText)
                is Wire.Denied -> {
                    // A denial ends the loop for good. Because running is false, the loop exits
                    // without an offline status.
                    running = false                  // revoked: stop trying
                    pairToken = null
                    listener.onDenied(f.code, f.reason)
                    return
                }
                is Wire.Snapshot -> listener.onSnapshot(f.data, f.at)
                is Wire.ListsPart -> listener.onListsPart(f.version, f.index, f.count, f.data)
                is Wire.UpdateList -> listener.onUpdateList(f.files)
                is Wire.UpdatePart -> listener.onUpdatePart(f.name, f.offset, f.total, f.data)
                is Wire.Company -> listener.onCompany(f.kind, f.version, f.data)
                is Wire.Block -> listener.onBlock(f.block)
                is Wire.Directory -> listener.onDirectory(f.members, f.groups)
                is Wire.Deliver -> {
                    // A mail seen before is acked again but not passed on twice.
                    val fresh = synchronized(got) { got.put(f.mail.id, true) == null }
                    // A duplicate is still acked, so the hub can stop redelivering it.
                    if (fresh) listener.onMail(f.mail)
                    Frames.write(tos, Wire.Got(f.mail.id))
                }
                is Wire.Accepted -> { drop(f.id); listener.onAccepted(f.id) }
                is Wire.Refused -> { drop(f.id); listener.onRefused(f.id, f.code, f.reason) }
                is Wire.OutsideState -> {
                    drop(f.id); noteOutside(f.id, f.state, f.note)
                    listener.onOutsideState(f.id, f.state, f.note)
                }
                is Wire.AdminResult -> adminWaits.remove(f.id)?.complete(f)
                else -> {}
            }
        }
    }

    /**
     * Entries match by either mail id or outside id. An unknown id changes nothing, but the state
     * is still saved.
     */
    private fun drop(id: String) = update { s ->
        s.copy(outbox = s.outbox.filterNot { it.mail?.id == id || it.outside?.id == id })
    }

    /** Send everything still in the outbox on connect. Stops at the first failed write;
     *  the next connect retries the rest. */
    private fun flush() {
        val o = out ?: return
        for (entry in state.outbox) {
            runCatching {
                // Regular mail goes out as Send. Any other entry must hold an outside mail.
                entry.mail?.let { Frames.write(o, Wire.Send(it)) }
                    ?: Frames.write(o, Wire.Outside(entry.outside!!))
            }.onFailure { return }
        }
    }

    /** Does the connected hub take one multi-recipient mail (older hubs: one mail each)? */
    val hubTakesMulti get() = state.hubFeatures.contains("multi")

    /** Send: we do not wait for the hub, we queue first and write if the socket is up. */
    fun send(
        to: String,
        subject: String,
        body: String,
        files: List<NetFile> = emptyList(),
        forwardOf: String = "",
        ref: String = "",
        ack: String = "",
        importance: Int = 0,
        cc: String = "",
        bcc: String = "",
        asGroup: String = "",
    ): NetMail {
        val built = NetMail(
            newId(), state.loginId, to.trim(),
            subject, body, clock.now(), files,
            forwardOf, ref, ack, importance,
            cc.trim(), bcc.trim(), asGroup.trim(),
        )
        // A hub that takes multi-recipient mail gets it as ONE mail. Older hubs need the local
        // fan-out: every To, Cc and Bcc address on its own plain mail.
        val multi = hubTakesMulti
        // Fan-out is only needed on a hub without "multi", and only when there are several
        // addresses, a Cc, a Bcc or a group.
        val needFanout = !multi && (cc.isNotBlank() || bcc.isNotBlank() || asGroup.isNotBlank()
                || to.contains(',') || to.contains(';'))
        // Without fan-out, asGroup is kept only for a multi-aware hub. In a fan-out, each address
        // becomes its own mail with a fresh id. Duplicates are dropped regardless of case, so To
        // "a@x; b@x" with Cc "A@x" gives two mails.
        val mails = if (!needFanout) listOf(built.copy(asGroup = if (multi) built.asGroup else "")) else {
            (split(to) + split(cc) + split(bcc))
                .distinctBy { it.lowercase() }
                .map { addr -> built.copy(id = newId(), to = addr, cc = "", bcc = "", asGroup = "") }
        }
        // Mail is queued before any write, so a failed write is resent by flush on the next
        // welcome. The entry leaves the outbox only on Accepted, Refused or OutsideState.
        update { s -> s.copy(outbox = s.outbox + mails.map { OutboxEntry(mail = it) }) }
        // Write failures are ignored here because the outbox still holds the mail.
        out?.let { o -> mails.forEach { m -> runCatching { Frames.write(o, Wire.Send(m)) } } }
        // Fanned out, the caller gets the first copy carrying the full recipient lists.
        val head = mails.first()
        // Each fanned-out copy carries a single address. The copy returned to the caller gets back
        // the full To, Cc and Bcc as given.
        return if (mails.size > 1) head.copy(to = to.trim(), cc = cc.trim(), bcc = bcc.trim()) else head
    }

    private fun split(v: String) = v.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }

    val hubSharesUpdates get() = state.hubFeatures.contains("updates")
    /** Does the hub hand out seats? */
    val hubGivesSeats get() = state.hubFeatures.contains("seats")

    @Volatile private var hubKey: PublicKey? = null

    private fun askSeat(out: DataOutputStream) {
        if (!hubGivesSeats) return
        // A listener that throws counts the same as one that returns null: no ask is sent.
        val ask = runCatching { listener.seatAsk() }.getOrNull() ?: return
        runCatching { Frames.write(out, ask) }
    }

    /** Ask for a seat right now over the live link. Returns false when offline. */
    fun askSeatNow(): Boolean {
        val o = out ?: return false
        askSeat(o)
        return true
    }

    /** Ask the hub for one of its shared update files — from [offset], at most [length]
     *  bytes. Returns whether an ask left the socket. */
    fun askUpdate(name: String, offset: Long = 0, length: Int = 0): Boolean {
        if (!hubSharesUpdates) return false
        val o = out ?: return false
        return runCatching { Frames.write(o, Wire.UpdateAsk(name, offset, length)) }.isSuccess
    }

    /** Ask the hub for its lists, passing the [version] we hold. Returns whether an ask left
     *  the socket. */
    fun askLists(version: String): Boolean {
        val o = out ?: return false
        return runCatching { Frames.write(o, Wire.ListsAsk(version)) }.isSuccess
    }

    /** Ask for a mail to an outside person. [cc] holds courtesy copies; [bcc] blind copies.
     *  Everything rides the outbox like regular mail. */
    fun askOutside(
        to: String, cc: String, subject: String, body: String,
        files: List<NetFile> = emptyList(), bcc: String = "",
    ): OutsideMail {
        // A multi-aware hub carries the blind copies in the mail's own Bcc field.
        val multi = hubTakesMulti
        val mail = OutsideMail(
            newId(), state.loginId, to, cc,
            subject, body, files, clock.now(),
            if (multi) bcc else "",
        )
        // Older hubs get each Bcc address as its own mail, reported under its own id.
        val blindCopies = if (multi) emptyList() else split(bcc).map { addr ->
            OutsideMail(newId(), state.loginId, addr, "",
                subject, body, files, clock.now())
        }
        // The main mail comes first. It is the one returned, and the one whose id the caller
        // tracks.
        val all = listOf(mail) + blindCopies
        update { s ->
            s.copy(
                outbox = s.outbox + all.map { OutboxEntry(outside = it) },
                asked = (s.asked + all.map { AskedOutside(mail = it, at = clock.now()) }).takeLast(KEEP_ASKED),
            )
        }
        out?.let { o -> all.forEach { runCatching { Frames.write(o, Wire.Outside(it)) } } }
        return mail
    }

    private fun noteOutside(id: String, st: String, note: String) {
        // State is only rewritten when some entry with this id has a different state or note.
        // Repeated identical reports do not save again.
        if (state.asked.none { it.mail.id == id && (it.state != st || it.note != note) }) return
        update { s ->
            s.copy(asked = s.asked.map {
                if (it.mail.id == id) it.copy(state = st, note = note, at = clock.now()) else it
            })
        }
    }

    /** Re-queue one failed outside mail and resend it. */
    fun retryOutside(id: String): Boolean {
        // Only a mail marked "failed" can be retried. Any other state returns false.
        val m = state.asked.firstOrNull { it.mail.id == id && it.state == "failed" } ?: return false
        update { s ->
            s.copy(
                outbox = s.outbox.filterNot { it.outside?.id == id } + OutboxEntry(outside = m.mail),
                asked = s.asked.map {
                    // The state and note are cleared so that the next report from the hub is
                    // recorded.
                    if (it.mail.id == id) it.copy(state = "", note = "") else it
                },
            )
        }
        out?.let { runCatching { Frames.write(it, Wire.Outside(m.mail)) } }
        return true
    }

    fun forgetOutside(id: String) = update { s ->
        s.copy(asked = s.asked.filterNot { it.mail.id == id })
    }

    /** Tell the hub we are going offline. No-op on hubs that never announced the `roam`
     *  feature. */
    fun leave() {
        if (!hubRoams) return
        out?.let { runCatching { Frames.write(it, Wire.Leave) } }
    }

    /** Take in a signed mail that came through a relay, accepted only when signed for
     *  [hubFingerprint]. Mail already seen by id is skipped. Returns the stored mail, or null
     *  for a bad envelope or a duplicate. */
    fun relayIn(body: String, hubFingerprint: String = state.hubFingerprint): NetMail? {
        // An envelope is accepted only when its signer matches hubFingerprint. By default that is
        // the pinned hub's fingerprint.
        val (env) = SignedMail.decode(body) { it == hubFingerprint } ?: return null
        val m = SignedMail.relayMail(env) ?: return null
        // The same id set as live delivery is used, so a mail that arrives both ways reaches the
        // listener once.
        val fresh = synchronized(got) { got.put(m.id, true) == null }
        if (!fresh) return null
        // Relayed ids are persisted, newest 500, and seed the seen-set on the next start.
        update { s -> s.copy(relayed = (s.relayed + m.id).takeLast(500)) }
        listener.onMail(m)
        out?.let { runCatching { Frames.write(it, Wire.Got(m.id)) } }
        return m
    }

    /** Send our presence to the hub. */
    fun setPresence(presence: String) {
        out?.let { runCatching { Frames.write(it, Wire.Presence(presence)) } }
    }

    /** Ask the hub for a number block of [size] in [seriesId] for [period]. Returns whether
     *  an ask left the socket. */
    fun askBlock(seriesId: String, period: String, size: Int = 50): Boolean {
        val o = out ?: return false
        return runCatching { Frames.write(o, Wire.BlockAsk(seriesId, period, size)) }.isSuccess
    }

    val hubRoams get() = state.hubFeatures.contains("roam")

    /** Run an admin operation on the hub and wait for its answer. */
    fun admin(
        op: String,
        args: Map<String, String> = emptyMap(),
        code: String = "",
        timeoutMs: Long = 20_000,
    ): Wire.AdminResult {
        // Admin asks depend on the "roam" feature.
        if (!hubRoams) error("The hub PC runs an older Eagle Mail: make admin changes there")
        val o = out ?: error("Not connected to the hub")
        val id = newId()
        val f = CompletableFuture<Wire.AdminResult>()
        // The waiter is registered before the write, so an answer that arrives at once still finds
        // it.
        adminWaits[id] = f
        return try {
            Frames.write(o, Wire.AdminAsk(id, op, args, code))
            f.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            error("No answer from the hub PC")
        } finally {
            // The waiter is removed on every outcome. A late answer then finds no waiter and is
            // dropped.
            adminWaits.remove(id)
        }
    }

    val hubTakesHandover get() = state.hubFeatures.contains("handover")

    /** Send a built handover pack to the hub and wait for its answer. */
    fun sendHandover(notes: String, built: Handover.Built, timeoutMs: Long = 120_000): Wire.AdminResult {
        if (!hubTakesHandover) error("The hub runs an older Eagle Mail: update it first")
        val o = out ?: error("Not connected to the hub")
        val id = newId()
        val f = CompletableFuture<Wire.AdminResult>()
        adminWaits[id] = f
        return try {
            Frames.write(o, Wire.HandoverPack(id, notes, built.mails, built.leftOut, built.filesLeftOut))
            f.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            error("No answer from the hub")
        } finally {
            adminWaits.remove(id)
        }
    }

    fun adminView(): AdminView {
        val r = admin("view")
        // On a refusal, the hub's message becomes the error.
        if (!r.ok) error(r.message)
        return Frames.json.decodeFromString(AdminView.serializer(), r.data)
    }

    override fun close() {
        running = false
        // Closing the socket makes the blocked read in session fail, which ends the session.
        runCatching { socket?.close() }
    }

    /**
     * 16 symbols from a 32-symbol alphabet give 32^16 = 2^80 possible ids.
     */
    private fun newId(): String = buildString(16) {
        repeat(16) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }

    // Ids of mails already handed to the listener, the newest 5000.
    private val got = object : LinkedHashMap<String, Boolean>() {
        // The oldest id is evicted once more than 5000 are held, so a mail older than that could
        // reach the listener again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 5000
    }.apply { initial.relayed.forEach { put(it, true) } }

    companion object {
        const val CONNECT_MS = 5_000
        /** How many asked outside mails the state keeps. */
        const val KEEP_ASKED = 300
        private const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
    }
}
