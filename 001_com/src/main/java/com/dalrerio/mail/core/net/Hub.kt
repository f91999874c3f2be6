package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.licence.SeatLease
import com.dalrerio.mail.core.records.PasswordHash
import com.dalrerio.mail.core.ref.BlockIssuer
import com.dalrerio.mail.core.ref.NumberBlock
import com.dalrerio.mail.core.text.Words
import com.dalrerio.mail.core.update.SharedUpdate
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Locale
import java.util.NoSuchElementException
import com.dalrerio.mail.core.licence.SeatReply
import com.dalrerio.mail.core.time.Clock
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlinx.serialization.json.Json

class Hub(
    initial: HubState,
    private val identity: DeviceIdentity,
    private val save: (HubState) -> Unit,
    private val clock: Clock = Clock.SYSTEM,
    private val toMaster: (NetMail) -> Unit = {},
    /** Hands mail for the outside world on. */
    private val sendOutside: (OutsideMail) -> Unit = {},
    private val event: (kind: String, info: Map<String, String>) -> Unit = { _, _ -> }, // hub activity, such as save problems
    /** The hub's lists as a (manifest, data) pair. Null = no lists. */
    private val lists: () -> Pair<String, ByteArray>? = { null },
    /** Shared software updates, each with its file. */
    private val shared: () -> List<Pair<com.dalrerio.mail.core.update.SharedUpdate, java.io.File>> = { emptyList() },
    /** Answers a seat ask for an owner's fingerprint. Null = no one to ask. */
    private val seats: ((ownerFp: String, query: Wire.SeatAsk) -> SeatReply)? = null,
    /** The deployment's company fields. Empty = none. */
    private val company: () -> Map<String, Pair<String, String>> = { emptyMap() },
    /** The relay address. Empty = none. */
    private val relayAddress: () -> String = { "" },
    /** Whether an address is this machine. */
    private val isLocal: (InetAddress) -> Boolean = Companion::sameLan,
    /** Checks the hub-local admin's code. Null = no such code. */
    private val adminCode: ((String) -> Boolean)? = null,
    /** The slip a mail to the outside world carries. Null = no slip. */
    private val screen: (OutsideMail) -> String = { "" },
) : AutoCloseable {

    /** The hub's directory of members. */
    @Volatile
    var state: HubState
        private set

    /** Guards state updates. */
    private val lock = Any()

    /** This hub's identity fingerprint. */
    val fingerprint: String get() = identity.fingerprint

    /** The port the server listens on, 0 before it starts. */
    val port: Int get() = server?.localPort ?: 0

    /** Logins with at least one open session. */
    val online: Set<String> get() = sessions.filterValues { it.isNotEmpty() }.keys

    // A login may hold several sessions, and its list can remain empty, which online filters out.
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()
    private var server: SSLServerSocket? = null

    private val random = SecureRandom()

    private val seen = SeenMap()

    /** The last problem writing its state down, null once a save takes again. */
    @Volatile
    var saveProblem: String? = null
        private set

    @Volatile
    var side: ((String, NetMail) -> Boolean)? = null

    /** Sessions that asked to hear of updates. */
    private val updateListeners: MutableSet<Session> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** The seat ask each waiting session sent. */
    private val seatAsks = ConcurrentHashMap<Session, Wire.SeatAsk>()

    init {
        // The Master member is always present: added if missing.
        state = if (initial.members.none { it.loginId == MASTER })
            // Master goes first and carries this hub's own fingerprint.
            initial.copy(members = listOf(HubMember(MASTER, "Master", Role.MASTER, listOf(identity.fingerprint))) + initial.members)
        else initial
    }

    /** Applies f to the state under the lock and saves it; a failed save is reported once, and so is its recovery. */
    private fun update(f: (HubState) -> HubState) {
        // Saving inside the lock keeps saves in the same order as state changes. State is assigned
        // before the save, so a failed save still leaves the new state in memory.
        synchronized(lock) {
            state = f(state)
            try {
                save(state)
                if (saveProblem != null) {
                    saveProblem = null
                    event("Hub state saved again", emptyMap())
                }
            } catch (e: Exception) {
                // Exceptions may carry no message, so the class name stands in as the reason.
                val why = e.message ?: e.javaClass.simpleName
                // Only the first failure in a run raises an event, but saveProblem always holds
                // the latest reason.
                if (saveProblem == null) {
                    event("Hub could not save its state", mapOf("reason" to why))
                }
                saveProblem = why
            }
        }
    }

    fun start(port: Int = NET_PORT, bind: InetAddress? = null) {
        val ctx = Tls.hubContext(identity)
        val s = ctx.serverSocketFactory.createServerSocket() as SSLServerSocket
        // Every connection must present a client certificate, or the handshake fails.
        s.needClientAuth = true
        Tls.restrict(s)
        // Takes effect only if set before bind, so the port can be bound again soon after a close.
        s.reuseAddress = true
        try { s.bind(java.net.InetSocketAddress(bind, port)) } catch (e: Exception) { s.close(); throw e }   // null = every interface
        server = s
        Thread({
            while (!s.isClosed) {
                // Once close() shuts the server socket, accept throws and the loop ends.
                val conn = try { s.accept() as SSLSocket } catch (_: java.net.SocketException) { return@Thread }
                Thread({ serve(conn) }, "eagle-hub-conn").apply { isDaemon = true }.start()
            }
        }, "eagle-hub").apply { isDaemon = true }.start()
    }

    override fun close() {
        server?.close()
        // The server closes first so no new sessions arrive while the open ones are closed.
        sessions.values.flatten().forEach { it.close() }
        sessions.clear()
    }

    /**
     * Accepts a TLS connection, checks the device and its sign-in, reset or pairing request,
     * registers the session, sends the welcome data and then serves the client's requests
     * until it leaves or the connection drops.
     */
    private fun serve(socket: SSLSocket) {
        var session: Session? = null
        var roaming = false
        try {
            // 15 × 60,000 ms is a 15-minute read timeout. A client silent for longer hits the
            // catch and is dropped, and each Ping it sends gets an echo.
            socket.soTimeout = 15 * 60_000
            socket.startHandshake()

            // The first peer certificate is the client's own. A client that presented none makes
            // this throw, which the catch turns into a quiet disconnect.
            val peer = socket.session.peerCertificates[0] as X509Certificate
            val device = DeviceIdentity.fingerprintOf(peer)
            val input = DataInputStream(socket.inputStream.buffered())
            val out = DataOutputStream(socket.outputStream.buffered())

            val loginId = when (val first = Frames.read(input)) {
                is Wire.Hello -> {
                    // Only the requested id is lowercased, so a stored loginId with capitals never
                    // matches.
                    val asked = state.members.firstOrNull { it.loginId == first.loginId.lowercase() }
                    // Some active member holds this device.
                    val paired = state.members.any { it.active && device in it.devices }
                    // The device is the member's own, and the Master never counts as signing in on its own device.
                    val own = asked != null && device in asked.devices && asked.role != Role.MASTER
                    // The device may belong to any active member, not only the one asked for.
                    // Signing in on another member's device passes here and is treated as roaming
                    // below.
                    if (asked == null || !asked.active || !paired) {
                        deny(out, "NET-002", "This device is not paired with ${first.loginId}. Ask the Master for a new invitation.")
                        event("Refused sign-in", mapOf("loginId" to first.loginId, "device" to DeviceIdentity.shortForm(device)))
                        return
                    }
                    if (!own && asked.passwordHash.isBlank()) {
                        deny(out, "NET-014",
                            "${asked.loginId} has no network password yet. Ask the admin " +
                            "to set a password for ${asked.loginId} to sign in on other PCs.")
                        event("Refused sign-in on another PC: no password", mapOf(
                            "loginId" to asked.loginId, "device" to DeviceIdentity.shortForm(device)))
                        return
                    }
                    val reason = checkPassword(asked.loginId, first.password)
                    if (reason != null) { deny(out, reason.first, reason.second); return }
                    // Signing in anywhere but on the member's own device is roaming.
                    roaming = !own
                    // Local sign-in always works. Remote needs the right rule.
                    if (!isLocal(socket.inetAddress)) {
                        val why = asked.remote.refusal(clock.now())
                        if (why != null) {
                            // NET-009 means remote work is not allowed at all. NET-010 means it is
                            // allowed but refused now by the member's rule.
                            val code = if (asked.remote.allowed) "NET-010" else "NET-009"
                            deny(out, code, "${asked.loginId} $why. Ask the Master to change the remote work rule.")
                            event("Refused remote sign-in", mapOf("loginId" to asked.loginId, "from" to socket.inetAddress.hostAddress, "why" to why))
                            return
                        }
                    }
                    asked.loginId
                }
                is Wire.Pair -> {
                    // A password sent with the invitation is checked against the invited member before pairing.
                    if (first.password.isNotEmpty()) {
                        val invited = synchronized(lock) {
                            // Tokens are matched uppercased and must expire strictly after now.
                            // The lock keeps this read in step with pairing.
                            state.invitations.firstOrNull { it.token == first.token.uppercase() && it.expiresAt > clock.now() }?.loginId
                        }
                        // With an unknown or expired token the password is not checked here, and
                        // pair() decides.
                        if (invited != null) {
                            val reason = checkPassword(invited, first.password)
                            if (reason != null) { deny(out, reason.first, reason.second); return }
                        }
                    }
                    val login = pair(first, device) ?: run {
                        deny(out, "NET-003", "That invitation is not valid. It works once and for 60 minutes; ask the Master for a new one.")
                        event("Refused pairing", mapOf("device" to DeviceIdentity.shortForm(device)))
                        return
                    }
                    // Throws if the paired login has no member. The catch then ends the connection
                    // without a reply.
                    val m = state.members.first { it.loginId == login }
                    if (!isLocal(socket.inetAddress)) {
                        val why = m.remote.refusal(clock.now())
                        if (why != null) {
                            val code = if (m.remote.allowed) "NET-010" else "NET-009"
                            deny(out, code, "$login $why. Ask the Master to change the remote work rule.")
                            event("Refused remote sign-in", mapOf("loginId" to login, "from" to socket.inetAddress.hostAddress, "why" to why))
                            return
                        }
                    }
                    login
                }
                is Wire.ResetAsk -> {
                    // Asking for a reset is not signing in: answer and hang up.
                    val asked = state.members.firstOrNull { it.loginId == first.loginId.lowercase() }
                    if (asked == null || !asked.active || device !in asked.devices || asked.role == Role.MASTER) {
                        deny(out, "NET-002", "This device is not paired with ${first.loginId}. Ask the Master for a new invitation.")
                    } else {
                        // A failed write is ignored. The return still closes the socket, and no
                        // session exists to remove.
                        runCatching { Frames.write(out, resetAsked(asked.loginId, DeviceIdentity.shortForm(device))) }
                    }
                    return
                }
                else -> return
            }

            val remote = !isLocal(socket.inetAddress)
            val s = Session(socket, out, loginId, device, remote, roaming)
            session = s
            if (roaming) event("Signed in on another PC", mapOf(
                "loginId" to loginId, "device" to DeviceIdentity.shortForm(device),
                "deviceOf" to state.members.filter { device in it.devices }.joinToString(",") { m -> m.loginId }))
            // A member may hold several sessions at once, one per connection. The session is
            // listed before Welcome is sent.
            sessions.getOrPut(loginId) { CopyOnWriteArrayList() }.add(s)
            // When the member was last seen, read before this sign-in updates it.
            val lastSeenBefore = state.members.firstOrNull { it.loginId == loginId }?.lastSeenAt ?: 0L
            seen(loginId)
            // Signing in remotely shows as Remote, unless the member is Away.
            if (remote && state.members.first { it.loginId == loginId }.presence != "Away")
                setPresence(loginId, "Remote")

            // The volatile state can be replaced at any time. One snapshot keeps the Welcome and
            // the outside-mail list consistent with each other.
            val st = state
            val me = st.members.first { it.loginId == loginId }
            s.send(Wire.Welcome(
                me.info,
                // The directory as it stands.
                st.members.filter { it.active }.map { it.info },
                st.groups,
                st.network,
                if (remote) "remote" else "lan",
                // Asked for fresh every time a device connects.
                relayAddress(),
                // What this Hub can do, said as words.
                listOfNotNull(FEATURE_MULTI, FEATURE_UPDATES, if (seats != null) FEATURE_SEATS else null, FEATURE_ROAM, FEATURE_HANDOVER),
                // The member's effective sign-in rule.
                me.effectiveSignIn,
            ))
            // Queued items go out only after Welcome has been sent.
            flushQueue(loginId)
            sendCompany(listOf(s))
            // Decisions on this member's outside mail from the last 30 days,
            // made no earlier than a minute before the member was last seen.
            st.outside
                .filter { it.mail.from == loginId && it.state != "waiting" &&
                    clock.now() - it.decidedAt < STATES_MS &&
                    (lastSeenBefore == 0L || it.decidedAt >= lastSeenBefore - 60_000L) }
                .forEach { s.send(Wire.OutsideState(it.mail.id, it.state, it.note)) }

            while (true) {
                // A null frame ends the loop the same way Leave does. Frame types not listed are
                // ignored.
                val w = Frames.read(input) ?: break
                when (w) {
                    is Wire.Send -> receive(s, w.mail)
                    is Wire.Got -> update { dropDelivered(loginId, w, it) }
                    is Wire.Outside -> outside(loginId, w.mail)
                    is Wire.Ping -> s.send(Wire.Ping)
                    is Wire.Presence -> setPresence(loginId, w.state)
                    is Wire.ListsAsk -> sendLists(s, w.version)
                    is Wire.UpdateAsk -> sendUpdate(s, w)
                    is Wire.SeatAsk -> sendSeat(s, w)
                    is Wire.BlockAsk -> s.send(Wire.Block(issueBlock(loginId, w.seriesId, w.period, w.size)))
                    is Wire.AdminAsk -> s.send(adminAsk(s, w))
                    is Wire.Leave -> { left(s); break }
                    is Wire.HandoverPack -> s.send(takePack(s, w))
                    else -> {}
                }
            }
        } catch (e: Exception) {
            // A failed handshake or a dropped connection ends the session quietly.
        } finally {
            // Runs for every session that got registered, including after Leave, where removing it
            // twice does no harm. seen() runs again so the last-seen time reflects the sign-out.
            session?.let {
                sessions[it.loginId]?.remove(it)
                seen(it.loginId)
                if (it.roaming) event("Signed out on another PC", mapOf(
                    "loginId" to it.loginId, "device" to DeviceIdentity.shortForm(it.device)))
            }
            // Close errors are ignored. This also runs after every early return.
            runCatching { socket.close() }
        }
    }

    /** Records that the login was seen now. */
    private fun seen(login: String) {
        val now = clock.now()
        update { st -> seenState(login, now, st) }
    }

    fun health(now: Long = clock.now()): HubHealth {
        // Reads the volatile state once, so the whole report comes from one snapshot.
        val st = state
        val on = online
        // The Master is left out of the member list, while queueDepth still counts the whole
        // queue.
        return HubHealth(
            network = st.network,
            port = port,
            members = st.members.filter { it.role != Role.MASTER }.map { m ->
                DeviceHealth(
                    loginId = m.loginId,
                    name = m.name,
                    online = m.loginId in on,
                    lastSeenAt = m.lastSeenAt,
                    queued = st.queue.count { it.recipient == m.loginId },
                    devices = m.devices.size,
                    locked = m.lockedUntil > now,
                    standby = m.standby,
                    remote = sessions[m.loginId].orEmpty().any { it.remote },
                )
            },
            queued = st.queue.size,
            waitingOutside = st.outside.count { it.state == "waiting" },
            saveProblem = saveProblem,
            standby = st.members.firstOrNull { it.standby && it.active }
                ?.loginId,
            lastSnapshotAt = st.lastSnapshotAt,
            legacyDevices = st.legacy.size,
        )
    }

    /** Checks a login's network password. Returns null when it is accepted,
     *  else an error code and a message. */
    fun checkPassword(loginId: String, password: String): Pair<String, String>? {
        // Holding the lock makes reading failedTries and writing its increment one step for
        // concurrent checks, so two wrong passwords at once count as two tries.
        synchronized(lock) {
            val member = state.members.firstOrNull { it.loginId == loginId }
                ?: return "NET-002" to "There is no $loginId on this network."
            // Blank means the check is off for this login.
            if (member.passwordHash.isBlank()) return null
            val now = clock.now()
            if (member.lockedUntil > now) {
                // Rounds up to whole minutes, so any time left shows as at least one: 61_000 ms
                // left gives (61_000 + 59_999) / 60_000 = 2 minutes.
                val minutes = (member.lockedUntil - now + 59_999) / 60_000
                return "NET-007" to
                    "$loginId is locked after five wrong passwords. " +
                    "Try again in ${Words.n(minutes, "minute")}, or ask the Master."
            }
            // An empty password is never compared with the hash.
            if (password.isNotEmpty() && PasswordHash.check(
                    password.toCharArray(), member.passwordHash)) {
                // Only writes when there is something to reset, so a right password with no
                // earlier failures changes no state.
                if (member.failedTries > 0) update { st ->
                    st.copy(members = st.members.map {
                        if (it.loginId == loginId) it.copy(failedTries = 0,
                            lockedUntil = 0) else it
                    })
                }
                return null
            }
            // An empty password is refused without counting as a wrong try.
            if (password.isEmpty())
                return "NET-006" to "Type the password for $loginId."
            val tries = member.failedTries + 1
            // The fifth wrong try locks the login for 15 minutes from now, and the lock time is
            // kept as it was before that.
            val lockNow = tries >= 5
            update { st ->
                st.copy(members = st.members.map {
                    if (it.loginId == loginId) it.copy(failedTries = tries,
                        lockedUntil = if (lockNow) now + 15 * 60_000
                        else it.lockedUntil) else it
                })
            }
            event(if (lockNow) "Login ID locked after five wrong passwords"
                else "Wrong network password",
                mapOf("loginId" to loginId, "tries" to tries.toString()))
            return if (lockNow)
                "NET-007" to
                    "$loginId is now locked for 15 minutes after " +
                    "five wrong passwords."
            else "NET-006" to
                "Wrong password for $loginId (${5 - tries} more " +
                "tries before it locks)."
        }
    }

    /** Sets how one login, other than the Master, signs in on this network. */
    fun setSignIn(loginId: String, rule: SignInRule) {
        val m = state.members.firstOrNull {
            it.loginId == loginId && it.role != Role.MASTER
        } ?: throw IllegalArgumentException("No ID $loginId")
        // Only these mode and deviceAdmin values are accepted, and anything else throws
        // IllegalArgumentException before any state changes.
        require(rule.mode in setOf("password", "own")) { "Unknown sign-in rule" }
        require(rule.deviceAdmin in setOf("password", "master")) {
            "Unknown sign-in rule"
        }
        // Every mode but "own" signs in with the network password, so one
        // has to be set.
        if (rule.mode != "own")
            require(m.passwordHash.isNotBlank()) {
                "Set a password for $loginId first: it is what the person " +
                "signs in with"
            }
        update { st ->
            st.copy(members = st.members.map {
                if (it.loginId == loginId) it.copy(
                    signIn = rule,
                    failedTries = 0, lockedUntil = 0,
                ) else it
            })
        }
        event("Sign-in rule set", mapOf("loginId" to loginId,
            "rule" to rule.label))
    }

    /** Set (or, when blank, remove) a login's network password. */
    fun setPassword(loginId: String, password: String) {
        require(state.members.any { it.loginId == loginId }) {
            "No ID $loginId"
        }
        // A blank password stores an empty hash, which checkPassword treats as the check being
        // off.
        val hash = if (password.isBlank()) "" else PasswordHash.make(
            password.toCharArray())
        update { st ->
            st.copy(members = st.members.map {
                if (it.loginId == loginId) it.copy(passwordHash = hash,
                    failedTries = 0, lockedUntil = 0) else it
            })
        }
        event(if (hash.isEmpty()) "Network password removed"
            else "Network password set",
            mapOf("loginId" to loginId))
    }

    /** Lift a lockout without waiting it out. */
    fun unlock(loginId: String) {
        update { st ->
            st.copy(members = st.members.map {
                if (it.loginId == loginId) it.copy(failedTries = 0,
                    lockedUntil = 0) else it
            })
        }
        event("Login ID unlocked", mapOf("loginId" to loginId))
    }

    /** Take one device off a login's list and close its sessions. */
    fun revokeDevice(loginId: String, fingerprint: String) {
        // The member flag is cleared only when the fingerprint was actually on the list.
        update { st ->
            st.copy(members = st.members.map { m ->
                if (m.loginId != loginId) m
                else m.copy(devices = m.devices.filterNot { it == fingerprint })
            })
        }
        // Close every session of that device.
        sessions[loginId]?.let { list ->
            list.filter { it.device == fingerprint }.forEach {
                // filter works on a copy, so removing from the live list inside this loop does not
                // disturb it.
                it.close()
                sessions[loginId]?.remove(it)
            }
        }
        dropUnpaired()
        event("Device revoked", mapOf("loginId" to loginId,
            "device" to DeviceIdentity.shortForm(fingerprint)))
    }

    /** Set whether outside mail of a login needs approval. */
    fun setOutsideApproval(loginId: String, needed: Boolean) {
        update { st -> st.copy(members = st.members.map {
            if (it.loginId == loginId) it.copy(outsideNeedsApproval = needed) else it
        }) }
        event(if (needed) "Outside mail needs approval"
            else "Outside mail goes without approval", mapOf("loginId" to loginId))
    }

    /** Set when and whether a login may work remotely. */
    fun setRemoteRule(loginId: String, rule: RemoteRule) {
        update { st -> st.copy(members = st.members.map {
            if (it.loginId == loginId) it.copy(remote = rule) else it
        }) }
        event(if (rule.allowed) "Remote work allowed" else "Remote work not allowed",
            mapOf("loginId" to loginId, "when" to rule.label))
    }

    /** Set the e-mail address of a login. */
    fun setEmail(loginId: String, email: String) {
        update { st ->
            st.copy(members = st.members.map {
                // Stored trimmed.
                if (it.loginId == loginId) it.copy(email = email.trim()) else it
            })
        }
    }

    /**
     * Hand a signed message to this network. Returns the loginId it was
     * accepted for, or null when it cannot be opened or carries no mail.
     */
    fun relayIn(body: String): String? {
        val st = state
        // Only signatures from a device listed for some member can be decoded, and anything else
        // returns null.
        val (env, fp) = SignedMail.decode(body) { f ->
            st.members.any { f in it.devices }
        } ?: return null
        for (m in st.members) {
            // The first active member holding the device takes the mail, and inactive members are
            // skipped.
            if (m.active && fp in m.devices) {
                val mail = SignedMail.relayMail(env) ?: return null
                val forIt = mail.copy(from = m.loginId)
                // Do not deliver the same message twice.
                val key = "${m.loginId}/${forIt.id}"
                // A repeat returns the login ID without routing again.
                if (synchronized(seen) { seen.containsKey(key) })
                    return m.loginId
                if (route(forIt) != null) return null
                // The key is recorded only when route returns null, so a message for which route
                // returned something is not marked seen and can come through again.
                synchronized(seen) { seen[key] = true }
                event("Message received by mail relay",
                    mapOf("loginId" to m.loginId, "to" to forIt.to))
                return m.loginId
            }
        }
        // Reached when only inactive members hold the signing device.
        return null
    }

    // -- the mail relay: queued messages for members who are away go out to their
    // -- outside address.

    /**
     * One mail relay pass. Relays queued messages that have not been relayed yet,
     * for recipients who have an outside address, no live connection, and were
     * last seen at least [afterMs] ago. Returns each relayed [NetMail] paired with
     * the recipient [HubMember].
     */
    fun relayOut(afterMs: Long = 10 * 60 * 1000L): List<Pair<HubMember, NetMail>> {
        // One timestamp serves both the away check and the relayedAt mark, so each message marked
        // in this pass carries the same time.
        val now = clock.now()
        // Read the state once so the filter and the member lookup below see the same members.
        val st = state
        val due = st.queue
            .filter { q ->
                val member = st.members.firstOrNull { it.loginId == q.recipient }
                // relayedAt of 0 means not yet relayed. A marked message is skipped on later
                // passes until gotByRelay drops it.
                member != null && q.relayedAt == 0L && member.email.isNotBlank()
                    && (sessions[member.loginId]?.isEmpty() != false)
                    && (now - member.lastSeenAt) >= afterMs
            }
        // With nothing due, neither the state nor the event log is touched.
        if (due.isEmpty()) return emptyList()
        // the list of due messages is filtered to each recipient's member
        // earlier, so each of these lookups found a member — no filter on a second lookup.
        update { s ->
            s.copy(
                queue = s.queue.map {
                    // Entries are matched by value against the snapshot taken above.
                    if (it in due) it.copy(relayedAt = now) else it
                },
            )
        }
        for (it in due) {
            event("Message sent by mail relay",
                mapOf("loginId" to it.recipient, "subject" to it.mail.subject))
        }
        return due.map { q -> st.members.first { it.loginId == q.recipient } to q.mail }
    }

    /**
     * Record that [login] got message [id] through the mail relay (see [relayOut])
     * — drops this recipient's copy from the queue.
     */
    fun gotByRelay(login: String, id: String) {
        // Only this recipient's copy goes. Other recipients of the same mail keep theirs, and an
        // unknown pair changes nothing.
        update { s ->
            s.copy(
                queue = s.queue.filterNot { it.recipient == login && it.mail.id == id },
            )
        }
    }

    /**
     * Set [loginId]'s presence. A value not in [PRESENCE] clears it to "".
     * Broadcasts the change to the network.
     */
    fun setPresence(loginId: String, presence: String) {
        // For example, a presence outside PRESENCE such as "gone" is stored as "".
        val p = if (presence in PRESENCE) presence else ""
        update { s ->
            s.copy(
                members = s.members.map { m ->
                    if (m.loginId == loginId) m.copy(presence = p) else m
                },
            )
        }
        // Broadcast after the update so the directory carries the new presence.
        broadcastDirectory()
    }

    // -- outside messages: mail from members to outside addresses, held until it
    // -- is approved.

    /**
     * An outside message from member [loginId]. The Hub records it as waiting,
     * tells the sender, and either approves it at once (members who need no
     * approval, and the Master) or asks their approver to decide.
     */
    fun outside(loginId: String, raw: OutsideMail) {
        // The sender and send time come from the Hub, not the client, so a client cannot send as
        // another member.
        val mail = raw.copy(from = loginId, askedAt = clock.now())
        val prior = state.outside.firstOrNull { it.mail.id == mail.id }
        // a client resending a mail the Hub already recorded.
        if (prior != null) {
            // A resend that reuses another sender's id is dropped without reply.
            if (prior.mail.from != loginId) return
            // A failed mail is tried again. Any other state is only reported back, and the mail is
            // not recorded twice.
            if (prior.state == "failed") runCatching { retry(mail.id) }
            else sessions[loginId]?.forEach { it.send(Wire.OutsideState(prior.mail.id, prior.state, prior.note)) }
            return
        }
        val me = state.members.firstOrNull { it.loginId == loginId }
        // No member record, or no approver set, gives "", which is the Master.
        val wanted = me?.approver ?: ""
        // a logged pick that no longer names an active member is dropped, not trusted.
        val approver = wanted.takeIf { a -> state.members.any { it.loginId == a && it.active } } ?: ""
        update { st ->
            st.copy(outside = st.outside + PendingOutside(
                mail    = mail,
                state   = "waiting",
                approver = approver,
            ))
        }
        // the sender's client only needs to know the Hub has the mail.
        sessions[loginId]?.forEach {
            it.send(Wire.OutsideState(mail.id, "waiting"))
        }
        event("Outside mail waiting for approval",
            mapOf("from" to loginId, "to" to mail.to, "subject" to mail.subject, "approver" to approver))
        // the Master and members who need no approval are never asked.
        if ((me == null || me.outsideNeedsApproval) && loginId != "master") {
            // the approver decides from their mail: the message names the
            // subjects that approve or return it.
            if (approver.isNotEmpty())
                // The request comes from "master", and id2 links it back to the waiting mail.
                deliver(NetMail(
                    id = newId(), from = "master", to = approver,
                    subject = "Approve ${mail.id}: ${mail.subject}",
                    body = "From $loginId to ${mail.to}" +
                        (if (mail.cc.isNotBlank()) " (cc ${mail.cc})" else "") +
                        (if (mail.bcc.isNotBlank()) " (bcc ${mail.bcc})" else "") +
                        "\n\n${mail.body}\n\n" +
                        "To let it go out, use Approve on this message (or send the Master a message with the subject \"Approve ${mail.id}\"). " +
                        "To send it back, use Return and write the reason (or the subject \"Return ${mail.id}\" with the reason as the message).",
                    sentAt = clock.now(), approval = mail.id,
                ), listOf(approver))
        } else {
            // the Master, or a member with no approval needed — approved at once.
            // It is still recorded as "waiting" first.
            runCatching { approve(mail.id) }
        }
    }

    /**
     * Set who approves [loginId]'s outside messages — "" is the Master. Any other
     * choice must be an active member who is not the Master and not [loginId]
     * itself; otherwise it is rejected.
     */
    fun setApprover(loginId: String, approver: String) {
        // The choice is normalised first, so " Bob " is stored as "bob".
        val a = approver.trim().lowercase()
        val valid = a.isEmpty() || (a != loginId
            && state.members.any { it.loginId == a && it.active && it.role != Role.MASTER })
        require(valid) { "No ID $a to approve for $loginId" }
        update { s ->
            s.copy(
                members = s.members.map { m ->
                    if (m.loginId == loginId) m.copy(approver = a) else m
                },
            )
        }
        event(if (a.isEmpty()) "Outside mail approved by the Master" else "Outside mail approved by a manager",
            mapOf("loginId" to loginId, "approver" to a))
    }

    /**
     * A manager acts on an outside message by mail: the subject approves it,
     * or sends it back with the reason written as the message's body. It is
     * ignored unless [from] is the approver of a waiting outside message with that id.
     */
    private fun managerDecision(from: String, mail: NetMail) {
        // The match is case-insensitive and allows leading spaces, but must start the subject.
        // "Approve A1 ok" matches, while "Re: Approve A1" does not.
        val m = Regex("""(?i)^\s*(approve|return)\s+([A-Za-z0-9]+)""").find(mail.subject) ?: return
        // Only waiting mail can be decided, so a second decision on the same id is ignored.
        val pending = state.outside.firstOrNull { it.mail.id == m.groupValues[2] && it.state == "waiting" } ?: return
        // only the approver the mail was sent to may decide.
        if (pending.approver != from) return
        // A failing approve or return is swallowed, and the decision event is still logged.
        runCatching {
            if (m.groupValues[1].equals("approve", true)) approve(pending.mail.id)
            else returnToSender(pending.mail.id, mail.body.trim().ifBlank { "Returned by $from" })
        }
        event("Manager decided on outside mail",
            mapOf("by" to from, "subject" to pending.mail.subject, "decision" to m.groupValues[1].lowercase()))
    }

    /**
     * Promote (or drop) [loginId] as standby Master — who receives the
     * snapshots. Only one.
     */
    fun setStandby(loginId: String, on: Boolean) {
        // The Master can never be standby. An inactive member may be chosen, but sendSnapshot then
        // skips it.
        val valid = state.members.any { it.loginId == loginId && it.role != Role.MASTER }
        require(valid) { "No ID $loginId" }
        update { s ->
            // promote one, demote any other.
            s.copy(
                members = s.members.map { m ->
                    when {
                        m.loginId == loginId -> m.copy(standby = on)
                        // Turning one on clears every other, while turning one off touches only
                        // that member.
                        on -> m.copy(standby = false)
                        else -> m
                    }
                },
            )
        }
        event(if (on) "Standby Master set" else "Standby Master removed",
            mapOf("loginId" to loginId))
    }

    /**
     * Send a sealed snapshot to the standby Master, if one is set, active and
     * online. Returns whether any of its connections took it.
     */
    fun sendSnapshot(sealed: String): Boolean {
        // Only the first active standby counts. An inactive one means no snapshot is sent.
        val standby = state.members.firstOrNull { it.standby && it.active } ?: return false
        val session = sessions[standby.loginId]?.takeIf { it.isNotEmpty() } ?: return false
        val now = clock.now()
        // any stops at the first connection whose send succeeds, so at most one connection gets
        // the snapshot.
        val ok = session.any { it.send(Wire.Snapshot(sealed, now)) }
        if (ok) {
            // lastSnapshot moves only when a connection took the snapshot.
            update { it.copy(lastSnapshotAt = now) }
            event("Snapshot sent to the standby", mapOf("loginId" to standby.loginId))
        }
        return ok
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
        val want = w.length.coerceIn(1, LIST_PART)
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
        val chunks = l.second.toList().chunked(LIST_PART).map {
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
                st.copy(issuer = issuer.state)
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
    fun addLegacy(d: LegacyDevice) = update { st -> withLegacy(d, st) }

    /** Drop a paired v0.22 tablet and log it. */
    fun removeLegacy(deviceId: String) {
        update { st -> withoutLegacy(deviceId, st) }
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
        // Only an active member can take a new device.
        if (state.members.none { it.loginId == inv.loginId && it.active }) return null
        // Removing the invitation makes it single-use.
        update { st -> withPairedDevice(inv, now, fp, st) }
        event("Device paired", mapOf(
            "loginId" to inv.loginId, "device" to p.deviceName.take(60),
            "fingerprint" to DeviceIdentity.shortForm(fp),
        ))
        inv.loginId
    }

    // --- mail in ---

    /** A brother handed us a mail. */
    private fun receive(from: Session, raw: NetMail) {
        // The sender and date always come from the session and the clock, so whatever the incoming
        // mail says about them is replaced.
        val mail = raw.copy(from = from.loginId, sentAt = clock.now())
        // Mail ids are only unique per sender, so the key pairs the sender's login with the id;
        // two senders may reuse an id.
        val dedup = "${from.loginId}/${mail.id}"
        val known = synchronized(seen) { seen.containsKey(dedup) }
        // A repeat is acknowledged again without routing, so a sender retrying after a lost
        // acknowledgement stops resending and nothing is delivered twice.
        if (known) {
            from.send(Wire.Accepted(mail.id))
            return
        }
        val refusal = route(mail)
        if (refusal != null) {
            from.send(Wire.Refused(mail.id, refusal.first, refusal.second))
            return
        }
        // The key is recorded only after routing succeeds, so a refused mail can be sent again
        // under the same id.
        synchronized(seen) { seen[dedup] = true }
        from.send(Wire.Accepted(mail.id))
        // A plain mail to the Master alone, with no copies, goes to the
        // manager's decision.
        if (mail.cc.isEmpty() && mail.bcc.isEmpty() && resolve(mail.to) == listOf("master")) {
            managerDecision(from.loginId, mail)
        }
    }

    private fun deliver(mail: NetMail, recipients: List<String>) {
        for (r in recipients) {
            if (r == "master") {
                toMaster(mail)
                for (s in sessions["master"].orEmpty()) s.send(Wire.Deliver(mail))
            } else {
                update { s -> withQueued(r, mail, s) }
            }
        }
        // Push the new mail to recipients who are connected, or hand it over.
        recipients.filter { it != "master" }.forEach(::flushQueue)
    }

    /**
     * Deliver whatever is queued for [login] if they are connected now;
     * otherwise hand it to the other side, if there is one.
     */
    fun flushQueue(login: String) {
        val live = sessions[login].orEmpty()
        val waiting = state.queue.filter { it.recipient == login }
        if (live.isNotEmpty()) {
            for (q in waiting) for (s in live) s.send(Wire.Deliver(q.mail))
            return
        }
        // Not connected here: drop from the queue only what the other side took.
        val send = side ?: return
        // A handover that throws counts as not taken, so that mail stays queued.
        val handed = waiting
            .filter { q -> runCatching { send(login, q.mail) }.getOrDefault(false) }
            .map { it.mail.id }.toSet()
        // Removal matches both id and recipient, so the same mail still queued for other
        // recipients is kept.
        if (handed.isNotEmpty()) update { s ->
            s.copy(queue = s.queue.filterNot { it.mail.id in handed && it.recipient == login })
        }
    }

    // --- the master sends ---

    /** Mail the Master addresses to someone else. */
    fun sendAsMaster(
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
        val mail = NetMail(
            id = newId(), from = "master", to = to.trim(), subject = subject,
            body = body, sentAt = clock.now(), files = files,
            forwardOf = forwardOf, ref = ref, ack = ack, importance = importance,
            cc = cc.trim(), bcc = bcc.trim(), asGroup = asGroup.trim(),
        )
        val refusal = route(mail)
        // A refusal becomes an IllegalArgumentException carrying its reason, minus any trailing
        // period.
        require(refusal == null) { refusal!!.second.removeSuffix(".") }
        return mail
    }

    // --- directory ---

    /** Add a login ID; a blank name falls back to the ID itself. */
    fun addMember(loginId: String, name: String, role: Role = Role.CREW): HubMember {
        // The ID is trimmed and lowercased before the pattern check, so "Ann" and "ann" are the
        // same ID.
        val id = loginId.trim().lowercase()
        require(LOGIN.matches(id)) { "A login ID is 2 to 32 letters, digits, dots, dashes or underscores, starting with a letter or digit" }
        require(id != "master" && role != Role.MASTER) { "There is only one Master" }
        // Group addresses share the namespace with login IDs.
        require(
            state.members.none { it.loginId == id } &&
                state.groups.none { strip(it.address) == id }
        ) { "$id is already used" }
        val m = HubMember(id, name.trim().ifBlank { id }, role)
        update { it.copy(members = it.members + m) }
        event("Login ID created", mapOf("loginId" to id, "role" to role.name))
        broadcastDirectory()
        return m
    }

    /** Makes a one-hour pairing code for an active, non-Master login ID. */
    fun invite(loginId: String, host: String): PairingInvite {
        val m = state.members.firstOrNull { it.loginId == loginId && it.active && it.role != Role.MASTER }
            ?: throw IllegalArgumentException("No ID $loginId")
        val token = (1..10).map { TOKEN[random.nextInt(32)] }.joinToString("")
        // 60 * 60_000 ms = 3,600,000 ms, one hour.
        val exp = clock.now() + INVITE_MS
        update { inviteState(token, m, exp, it) }
        event("Pairing invitation made", mapOf("loginId" to m.loginId))
        // A port of zero or less falls back to 7420.
        return PairingInvite(host, port.takeIf { it > 0 } ?: NET_PORT, fingerprint, token, m.loginId, exp)
    }

    /** Lock someone out -- the address stays taken. */
    fun revoke(loginId: String) {
        require(loginId != "master") { "The Master can't be revoked" }
        // The member is only marked inactive, not removed, so addMember still finds the ID taken;
        // an unknown ID changes nothing.
        update { it.copy(members = it.members.map { m -> if (m.loginId == loginId) m.copy(active = false) else m }) }
        // Any open sessions for the ID are removed and closed.
        sessions.remove(loginId)?.forEach { it.close() }
        dropUnpaired()
        event("Login ID stopped", mapOf("loginId" to loginId))
        broadcastDirectory()
    }

    fun editMember(loginId: String, name: String, role: Role) {
        require(loginId != "master" && role != Role.MASTER) { "The Master's ID can't be changed here" }
        require(state.members.any { it.loginId == loginId }) { "No ID $loginId" }
        update { s ->
            s.copy(
                members = s.members.map {
                    if (it.loginId == loginId) it.copy(name = name.trim(), role = role) else it
                },
            )
        }
        event("Login ID changed", mapOf("loginId" to loginId, "role" to role.name))
        broadcastDirectory()
    }

    fun resume(loginId: String) {
        // Only a stopped member can be resumed; an active or unknown ID throws.
        require(state.members.any { it.loginId == loginId && !it.active }) { "$loginId is not stopped" }
        update { it.copy(members = it.members.map { m -> if (m.loginId == loginId) m.copy(active = true) else m }) }
        event("Login ID resumed", mapOf("loginId" to loginId))
        broadcastDirectory()
    }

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
        update { s -> setGroupState(a, name, known, role, h, replyHours, s) }
        event("Group set", mapOf("group" to a, "members" to known.joinToString(","), "role" to role.toString()))
        broadcastDirectory()
    }

    fun removeGroup(address: String) {
        val a = strip(address)
        require(state.groups.any { strip(it.address) == a }) { "There is no group $a" }
        update { s -> removeGroupState(a, s) }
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
            p.copy(state = "sent", note = "", decidedAt = clock.now())
        } catch (e: Exception) {
            // A null message gives an empty note; longer messages are cut to 200 characters.
            p.copy(note = (e.message ?: "").take(200), decidedAt = clock.now())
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
        val mails = w.mails.map { it.copy(handover = m.name) }
        val pack = HandoverPack(
            loginId = m.loginId, fromName = m.name, madeAt = clock.now(),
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
        val noteMail = NetMail(newId(), "master", id, "$title: handover note for $address", body, now, importance = 1)
        // Under the "own" sign-in mode with at least one device kept, the new person gets an
        // approved sign-in reset to set their own PIN.
        val ownPin = m.effectiveSignIn.mode == "own" && keep.isNotEmpty()
        // Unpaired is the removed count: with 3 devices and 1 kept, 1 is kept and 2 are unpaired.
        val record = HandoverRecord(id, m.name, to, now, by, mails, keep.size, m.devices.size - keep.size, work, ownPin)
        val hash = PasswordHash.make(newPassword.toCharArray())
        update { s -> handOverState(pack, noteMail, ownPin, id, now, by, record, keep, to, hash, s) }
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
        update { s -> handOverMasterState(record, to, s) }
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
        update { s -> approvedReset(s, loginId, now, by) }
        event("Sign-in reset approved", mapOf("loginId" to loginId, "by" to by))
    }

    // The Master refuses; the request is dropped.
    fun refuseReset(loginId: String) {
        update { s -> withoutReset(s, loginId) }
        event("Sign-in reset refused", mapOf("loginId" to loginId))
    }

    // A device asks for a sign-in reset. An approval less than 24 hours old is
    // used up; otherwise a request is put on the Master's desk.
    private fun resetAsked(loginId: String, device: String): Wire.Reset {
        val now = clock.now()
        val r = state.resets.find { it.loginId == loginId }
        // An approval counts as used only when set (approvedAt > 0) and at most 24 × 3,600,000 =
        // 86,400,000 ms old.
        return if (r != null && r.approvedAt > 0 && now - r.approvedAt <= RESET_VALID_MS) {
            update { s -> withoutReset(s, loginId) }
            event("Sign-in reset used", mapOf("loginId" to loginId, "device" to device))
            Wire.Reset(true, "Approved by ${r.approvedBy}")
        } else {
            // A request still waiting for approval is left untouched, keeping its first time and
            // device; a missing or expired one is replaced by a fresh request.
            if (r == null || r.approvedAt > 0) {
                update { s -> askedReset(s, loginId, now, device) }
                event("Sign-in reset asked", mapOf("loginId" to loginId, "device" to device))
            }
            Wire.Reset(false, "The Master has been asked. Try again once it is approved.")
        }
    }

    // The Master's decision on a mail waiting to go outside. The sender's open
    // sessions are told of it.
    fun approve(id: String): PendingOutside = decide(id, ::sendApproved)

    fun returnToSender(id: String, note: String): PendingOutside =
        decide(id) { p -> returnedToSender(p, note.trim()) }

    /** Makes finding a waiting mail and deciding it one step. */
    private val decideLock = Any()

    private fun decide(id: String, f: (PendingOutside) -> PendingOutside): PendingOutside = synchronized(decideLock) {
        // Only mails still "waiting" can be decided, so a second decision on the same mail throws.
        val p = state.outside.find { it.mail.id == id && it.state == "waiting" }
            ?: throw IllegalArgumentException("Nothing waiting with id $id")
        val done = f(p).copy(decidedAt = clock.now())
        update { s -> decided(s, id, done) }
        sessions[p.mail.from]?.forEach { s -> s.send(Wire.OutsideState(id, done.state, done.note)) }
        done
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

    /**
     * Handles an admin change sent from another device: checks the caller and the admin code,
     * applies one named change and reports the outcome.
     */
    private fun adminAsk(s: Session, w: Wire.AdminAsk): Wire.AdminResult {
        fun no(why: String) = Wire.AdminResult(w.id, false, why)

        // The Master check comes first, so other IDs learn nothing about which changes exist and
        // cannot even view.
        if (s.loginId != MASTER) {
            event("Refused admin change: not the Master", mapOf(
                "loginId" to s.loginId,
                "op" to w.op,
                "device" to DeviceIdentity.shortForm(s.device)
            ))
            return no("Only the Master can make admin changes.")
        }
        if (w.op !in AdminOps.ALL) {
            // Caps how much of the unknown name is echoed back.
            return no("Unknown admin change ${w.op.take(40)}.")
        }
        // Viewing needs no admin code, and it still works when this hub takes no remote changes.
        if (w.op == "view") {
            return Wire.AdminResult(w.id, true, "",
                adminJson.encodeToString(AdminView.serializer(), adminView()))
        }
        // Without a verifier every change except view is refused.
        val verify = adminCode
            ?: return no("This hub does not take admin changes from other PCs. Make them on the hub PC.")
        val now = clock.now()
        // The lock check, the code check and the fail counter update run under one lock, so two
        // requests at once cannot both read the same count and skip a step toward the lockout.
        synchronized(lock) {
            val locked = state.adminLockedUntil
            if (locked > now) {
                return no("Admin changes from other devices are locked after five wrong codes. Try again in " +
                    Words.n((locked - now + 59_999) / 60_000, "minute") + ".")
            }
            // A blank code never reaches the verifier, and a verifier that throws counts as a
            // wrong code.
            val ok = w.code.isNotBlank() && runCatching { verify(w.code) }.getOrDefault(false)
            if (!ok) {
                val fails = state.adminFails + 1
                val lockNow = fails >= 5
                // Five wrong codes lock remote admin for 15 minutes.
                // Reaching five wrong codes resets the count to zero, so five more wrong codes
                // are needed after the lock ends.
                update { adminFailed(it, lockNow, fails, now) }
                event(if (lockNow) "Remote admin locked after five wrong codes"
                      else "Wrong authenticator code for an admin change", mapOf(
                    "op" to w.op,
                    "device" to DeviceIdentity.shortForm(s.device)
                ))
                return no(if (lockNow) "Wrong code. Admin changes from other devices are now locked for 15 minutes."
                          else "Wrong authenticator code (${5 - fails} more tries before it locks).")
            }
            // A right code clears earlier wrong codes. The state is only written when there is
            // something to clear.
            if (state.adminFails != 0) {
                update { adminPassed(it) }
            }
        }

        val a = w.args
        fun arg(k: String): String = a[k].orEmpty().trim()
        val id = arg("loginId").lowercase(Locale.ROOT)

        // Any exception from a change becomes a refused result carrying its message, and then no
        // success event is logged.
        return runCatching {
            val msg = when (w.op) {
                "standby" -> {
                    setStandby(id, arg("on").toBoolean())
                    if (arg("on").toBoolean()) "$id is the standby." else "$id is no longer the standby."
                }
                "group-remove" -> {
                    removeGroup(arg("address"))
                    "Group ${arg("address")} removed."
                }
                "outside-rule" -> {
                    // The Master cannot be the target of this rule.
                    require(state.members.any { it.loginId == id && it.role != Role.MASTER }) { "No ID $id" }
                    val needed = arg("needed").toBoolean()
                    // Turning approval off also clears the approver.
                    if (!needed) setApprover(id, "")
                    setOutsideApproval(id, needed)
                    if (needed) "Outside mail from $id waits for approval."
                    else "Outside mail from $id goes without approval."
                }
                "group-set" -> {
                    // The old group supplies head and reply hours when those keys are missing. A
                    // head key that is present but blank clears the head. A reply hours value that
                    // is not a number falls back to the old value, then to 24.
                    val old = state.groups.firstOrNull { strip(it.address) == strip(arg("address")) }
                    setGroup(
                        arg("address"),
                        arg("name"),
                        arg("members").split(',', ';').map { it.trim() }.filter { it.isNotEmpty() },
                        arg("role").toBoolean(),
                        a["head"]?.trim() ?: old?.head ?: "",
                        a["replyHours"]?.toIntOrNull() ?: old?.replyHours ?: 24
                    )
                    "Group ${arg("address")} saved."
                }
                "create" -> {
                    val pw = a["password"] ?: ""
                    // An empty password is allowed and creates the member without one.
                    require(pw.isEmpty() || pw.length >= 10) { "The password needs 10 characters or more." }
                    val m = addMember(id, arg("name"),
                        runCatching { Role.valueOf(arg("role").uppercase(Locale.ROOT)) }.getOrDefault(Role.CREW))
                    if (pw.isNotEmpty()) setPassword(m.loginId, pw)
                    "${m.loginId} created" + (if (pw.isNotEmpty()) " with its password" else "") + "."
                }
                "delete" -> {
                    // The confirmation must match the ID, ignoring case.
                    require(arg("confirm").lowercase(Locale.ROOT) == id) { "Type $id to confirm" }
                    deleteMember(id)
                    "$id deleted."
                }
                "invite" -> invite(id, arg("host")).uri
                "revoke-device" -> {
                    val m = state.members.firstOrNull { it.loginId == id }
                        ?: throw IllegalArgumentException("No ID $id")
                    // A device can be named by its full fingerprint or its short form, ignoring
                    // case.
                    val fp = m.devices.firstOrNull {
                        it.equals(arg("device"), true) ||
                            DeviceIdentity.shortForm(it).equals(arg("device"), true)
                    } ?: throw IllegalArgumentException("No such device on $id")
                    revokeDevice(id, fp)
                    "Device unpaired from $id."
                }
                "remote" -> {
                    // "7, 1,1,9,x" becomes [1, 7]. If nothing valid is left, the default days of
                    // RemoteRule are used.
                    val days = arg("days").split(',')
                        .mapNotNull { it.trim().toIntOrNull() }
                        .filter { it in 1..7 }
                        .distinct()
                        .sorted()
                    // Accepts "8:00" or "08:00" for hours 0 to 23.
                    val t = Regex("^([01]?\\d|2[0-3]):[0-5]\\d$")
                    require(arg("from").isEmpty() || t.matches(arg("from"))) { "Write the start time as 08:00" }
                    require(arg("to").isEmpty() || t.matches(arg("to"))) { "Write the end time as 18:00" }
                    require(state.members.any { it.loginId == id && it.role != Role.MASTER }) { "No ID $id" }
                    val r = RemoteRule(
                        arg("allowed").toBoolean(),
                        days.ifEmpty { RemoteRule().days },
                        arg("from").ifBlank { "08:00" },
                        arg("to").ifBlank { "18:00" }
                    )
                    setRemoteRule(id, r)
                    if (r.allowed) "$id may work remotely ${r.label}." else "$id may not work remotely."
                }
                "resume" -> {
                    resume(id)
                    "$id resumed."
                }
                "return" -> {
                    returnToSender(arg("id"), arg("note"))
                    "Returned to the sender."
                }
                "signin" -> {
                    setSignIn(id, SignInRule(
                        arg("mode").ifBlank { "password" },
                        arg("deviceAdmin").ifBlank { "password" }
                    ))
                    "Sign-in rule set for $id."
                }
                "unlock" -> {
                    require(state.members.any { it.loginId == id }) { "No ID $id" }
                    unlock(id)
                    "$id unlocked."
                }
                "approve" -> {
                    val p0 = state.outside.firstOrNull { it.mail.id == arg("id") && it.state == "waiting" }
                        ?: throw IllegalArgumentException("Nothing waiting with that id")
                    val hits = runCatching { screen(p0.mail) }.getOrDefault("")
                    if (hits.isNotBlank()) {
                        // A sanctions hit can only be overridden with a written reason.
                        require(arg("note").isNotBlank()) {
                            "Sanctions screening: $hits. To send anyway, write why in the note."
                        }
                        event("Outside mail approved despite a sanctions hit", mapOf(
                            "from" to p0.mail.from,
                            "to" to p0.mail.to,
                            "subject" to p0.mail.subject,
                            "hits" to hits,
                            "why" to arg("note")
                        ))
                    }
                    val p = approve(p0.mail.id)
                    if (p.state == "sent") "Sent." else "Not sent: ${p.note}"
                }
                "handover" -> {
                    val keep = arg("keep").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    val m = state.members.firstOrNull { it.loginId == id }
                        ?: throw IllegalArgumentException("No ID $id")
                    // Keep entries that match no device of this member are ignored.
                    val full = m.devices.filter { fp ->
                        keep.any { it.equals(fp, true) || it.equals(DeviceIdentity.shortForm(fp), true) }
                    }.toSet()
                    val r = handOver(
                        id,
                        arg("name"),
                        a["password"] ?: "",
                        full,
                        arg("note"),
                        MASTER,
                        arg("title").ifBlank { "Crew change" },
                        arg("boss").ifBlank { "Master" }
                    )
                    "${arg("title").ifBlank { "Crew change" }} done: $id is now ${r.toName}."
                }
                "edit" -> {
                    val m = state.members.firstOrNull { it.loginId == id }
                        ?: throw IllegalArgumentException("No ID $id")
                    editMember(id, arg("name").ifBlank { m.name },
                        runCatching { Role.valueOf(arg("role").uppercase(Locale.ROOT)) }.getOrDefault(m.role))
                    "$id changed."
                }
                "stop" -> {
                    revoke(id)
                    "$id stopped."
                }
                "retry" -> {
                    val p = retry(arg("id"))
                    if (p.state == "sent") "Sent." else "Still not sent: ${p.note}"
                }
                "approver" -> {
                    require(state.members.any { it.loginId == id && it.role != Role.MASTER }) { "No ID $id" }
                    setApprover(id, arg("approver"))
                    if (arg("approver").isBlank()) "Outside mail from $id waits for the Master."
                    else "Outside mail from $id waits for ${arg("approver").lowercase(Locale.ROOT)}."
                }
                "password" -> {
                    setPassword(id, a["password"] ?: "")
                    if (a["password"].isNullOrBlank()) "Password removed for $id." else "Password set for $id."
                }
                else -> throw IllegalArgumentException("Unknown admin change")
            }
            event("Admin change by master from another PC", mapOf(
                "by" to MASTER,
                "op" to w.op,
                "loginId" to id,
                "group" to arg("address"),
                "device" to DeviceIdentity.shortForm(s.device)
            ).filterValues { it.isNotEmpty() })
            Wire.AdminResult(w.id, true, msg)
        }.getOrElse { no(it.message ?: "Not done") }
    }

    /** Snapshot of members, pending outside mail, mail packs and recent handovers for the admin view. */
    fun adminView(): AdminView {
        // The volatile state is read once so the whole view comes from one consistent snapshot,
        // even if state is replaced meanwhile.
        val s = state
        val now = clock.now()
        val present = online
        return AdminView(
            network = s.network,
            members = s.members.map { m ->
                AdminMember(
                    loginId = m.loginId, name = m.name, role = m.role, active = m.active,
                    hasPassword = m.passwordHash.isNotBlank(), locked = m.lockedUntil > now,
                    devices = m.devices, signIn = m.signIn, online = m.loginId in present,
                    remote = m.remote, approver = m.approver,
                    outsideNeedsApproval = m.outsideNeedsApproval, standby = m.standby
                )
            },
            groups = s.groups,
            waiting = s.outside.filter { it.state == "waiting" || it.state == "failed" }
                .map {
                    AdminOutside(
                        it.mail.id, it.mail.from, it.mail.to, it.mail.subject,
                        it.mail.askedAt, it.state, it.note,
                        // The screen only runs for mail still waiting; a failing screen gives "".
                        hits = if (it.state == "waiting")
                            runCatching { screen(it.mail) }.getOrDefault("") else "",
                        cc = it.mail.cc,
                        // What the recipient will read, cut to 4000 characters.
                        body = it.mail.body.take(4000)
                    )
                },
            packs = s.packs.map { it.info },
            handovers = s.handovers.takeLast(50),
        )
    }

    private fun broadcastDirectory() {
        val s = state
        val dir = Wire.Directory(s.members.filter { it.active }.map { it.info }, s.groups)
        // Every open session receives the directory, but the directory itself lists only active
        // members.
        sessions.values.flatten().forEach { it.send(dir) }
    }

    // Each of the 16 characters is drawn from a 32-symbol alphabet, so nextInt(32) reaches every
    // symbol evenly and an id carries 80 random bits.
    private fun newId(): String =
        (1..16).map { "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"[random.nextInt(32)] }.joinToString("")

    /** Drop expired invitations and add a new one for the member. */
    private fun inviteState(token: String, member: HubMember, expiresAt: Long, s: HubState): HubState =
        s.copy(
            invitations = s.invitations.filter { it.expiresAt > clock.now() } +   // clear out old ones first
                Invitation(token, member.loginId, expiresAt)
        )

    /** Take the member out entirely: the record itself, their membership in every
     *  group, any pending invitation and any queued mail for them. */
    private fun deleteMemberState(loginId: String, s: HubState): HubState =
        s.copy(
            members = s.members.filterNot { it.loginId == loginId },
            groups = s.groups.map { g -> g.copy(members = g.members - loginId) },
            invitations = s.invitations.filterNot { it.loginId == loginId },
            queue = s.queue.filterNot { it.recipient == loginId },
        )

    /** Replace the group with the given (stripped) address. */
    private fun setGroupState(
        address: String,
        name: String,
        members: List<String>,
        role: Boolean,
        head: String,
        replyHours: Int,
        s: HubState,
    ): HubState {
        // Stored addresses are stripped before comparing, so the caller must pass an already
        // stripped address; any stored variant of it is replaced.
        val others = s.groups.filterNot { strip(it.address) == address }
        // A blank name falls back to the address, so the roster never shows nothing.
        val shownName = name.ifBlank { address }
        // The updated group moves to the end of the list. Auto-reply hours are clamped to 0..336,
        // so 500 becomes 336 and -3 becomes 0.
        return s.copy(
            groups = others + GroupInfo(address, shownName, members, role, head, replyHours.coerceIn(0, 336))
        )
    }

    private fun removeGroupState(address: String, s: HubState): HubState =
        s.copy(groups = s.groups.filterNot { strip(it.address) == address })

    /** Swap the held outside mail with the given id for its updated entry. */
    private fun retryState(id: String, done: PendingOutside, s: HubState): HubState =
        s.copy(outside = s.outside.map { if (it.mail.id == id) done else it })

    /** A member keeps at most one handover pack: the new one replaces theirs. */
    private fun takePackState(pack: HandoverPack, member: HubMember, st: HubState): HubState =
        st.copy(packs = st.packs.filterNot { it.loginId == member.loginId } + pack)

    /**
     * No pack for the login id leaves the state unchanged.
     */
    private fun dropPackState(loginId: String, st: HubState): HubState =
        st.copy(packs = st.packs.filterNot { it.loginId == loginId })

    /** Hand a member's account over to someone new: reset their sign-in, queue the
     *  pack's mails and the note for them, and record the handover (last 200 kept). */
    private fun handOverState(
        pack: HandoverPack?,
        noteMail: NetMail,
        ownPin: Boolean,
        id: String,
        now: Long,
        by: String,
        record: HandoverRecord,
        keep: List<String>,
        to: String,
        hash: String,
        s: HubState,
    ): HubState {
        val members = s.members.map {
            if (it.loginId != id) {
                it
            } else {
                // Standby survives only if it was already on and some devices are kept. Remote
                // access and sign-in are reset, keeping only the deviceAdmin flag.
                it.copy(
                    name = to,
                    devices = keep,
                    passwordHash = hash,
                    failedTries = 0,
                    lockedUntil = 0L,
                    standby = it.standby && keep.isNotEmpty(),
                    remote = RemoteRule(),
                    signIn = SignInRule("password", it.signIn.deviceAdmin),
                )
            }
        }
        // The note is queued after the pack's mails; with no pack, only the note is queued.
        val queue = s.queue + (pack?.mails.orEmpty() + noteMail).map { Queued(id, it) }
        val packs = s.packs.filterNot { it.loginId == id }
        // Any earlier reset request for this member is dropped; a new one is added only when
        // ownPin is set.
        val resets = s.resets.filterNot { it.loginId == id } +
            listOfNotNull(if (ownPin) ResetRequest(id, now, now, by) else null)
        // Once past 200, the oldest handover records are dropped.
        return s.copy(
            members = members,
            invitations = s.invitations.filterNot { it.loginId == id },
            queue = queue,
            resets = resets,
            packs = packs,
            handovers = (s.handovers + record).takeLast(200),
        )
    }

    /** Hand the master account over: rename it and reset its failed-try counters. */
    private fun handOverMasterState(record: HandoverRecord, to: String, s: HubState): HubState =
        s.copy(
            members = s.members.map {
                // Matched by the literal login id "master". Unlike a member handover, groups and
                // sign-in are left as they are.
                if (it.loginId == "master") it.copy(name = to, failedTries = 0, lockedUntil = 0L) else it
            },
            handovers = (s.handovers + record).takeLast(200),
        )

    private val adminJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Replaces any reset request for this login with an approved one, keeping the original ask time.
    private fun approvedReset(s: HubState, loginId: String, now: Long, by: String): HubState {
        // Filtering by login first leaves at most one request per login.
        val request = s.resets.firstOrNull { it.loginId == loginId }
        return s.copy(
            resets = s.resets.filterNot { it.loginId == loginId } +
                ResetRequest(loginId, request?.askedAt ?: now, now, by),
        )
    }

    private fun withoutReset(s: HubState, loginId: String): HubState =
        s.copy(resets = s.resets.filterNot { it.loginId == loginId })

    /**
     * This also replaces an already approved request, starting a new ask.
     */
    private fun askedReset(s: HubState, loginId: String, now: Long, device: String): HubState =
        s.copy(resets = s.resets.filterNot { it.loginId == loginId } + ResetRequest(loginId, now, device = device))

    /**
     * A delivery failure never escapes. The mail is marked "failed" with at most 200 characters of
     * the error, or an empty note when the error has no message.
     */
    private fun sendApproved(p: PendingOutside): PendingOutside = try {
        sendOutside(p.mail)
        event(
            "Outside mail approved and sent",
            mapOf("from" to p.mail.from, "to" to p.mail.to, "subject" to p.mail.subject),
        )
        p.copy(state = "sent")
    } catch (e: Exception) {
        event(
            "Outside mail approved but not sent",
            mapOf(
                "from" to p.mail.from,
                "to" to p.mail.to,
                "subject" to p.mail.subject,
                "why" to (e.message ?: "").take(200),
            ),
        )
        p.copy(state = "failed", note = (e.message ?: "").take(200))
    }

    private fun returnedToSender(p: PendingOutside, note: String): PendingOutside {
        // A blank note throws before anything is logged, so the mail keeps its status.
        require(note.isNotBlank()) { "Write a note for the sender" }
        event(
            "Outside mail returned",
            mapOf("from" to p.mail.from, "subject" to p.mail.subject, "note" to note),
        )
        return p.copy(state = "returned", note = note)
    }

    private fun decided(s: HubState, id: String, done: PendingOutside): HubState =
        s.copy(outside = s.outside.map { if (it.mail.id == id) done else it })

    // A lock starts a 15-minute wait and clears the fail counter.
    private fun adminFailed(s: HubState, lockNow: Boolean, fails: Int, now: Long): HubState =
        s.copy(
            adminFails = if (lockNow) 0 else fails,
            adminLockedUntil = if (lockNow) now + 900_000L else s.adminLockedUntil,
        )

    private fun adminPassed(s: HubState): HubState = s.copy(adminFails = 0)

    private class Session(
        val socket: SSLSocket,
        val out: DataOutputStream,
        val loginId: String,
        val device: String,
        /** True when this socket arrived from off the server's LAN — internet reach. */
        val remote: Boolean = false,
        /** True for a roaming shell (a copy of someone else's account). */
        val roaming: Boolean = false,
    ) {
        // Write errors become false instead of throwing.
        fun send(w: Wire): Boolean = runCatching { Frames.write(out, w) }.isSuccess
        fun close() = runCatching { socket.close() }
    }

    /** The bare login or group name of an address: " Ann@ship " gives "ann". */
    private fun strip(address: String): String = address.trim().substringBefore('@').lowercase()

    /** The logins a To/Cc list reaches: a group address stands for its active members. */
    private fun resolve(list: String): List<String> {
        val st = state
        return list.split(',', ';').map { strip(it) }.filter { it.isNotEmpty() }.flatMap { a ->
            val g = st.groups.firstOrNull { strip(it.address) == a }
            g?.members?.filter { l -> st.members.any { it.loginId == l && it.active } } ?: listOf(a)
        }.distinct()
    }

    /**
     * Routes a mail from a member or the Master to everyone its To, Cc and Bcc reach. Returns
     * null once it is queued, else the refusal as (code, reason).
     */
    private fun route(mail: NetMail): Pair<String, String>? {
        val st = state
        val named = listOf(mail.to, mail.cc, mail.bcc).flatMap { it.split(',', ';') }
            .map { strip(it) }.filter { it.isNotEmpty() }.distinct()
        if (named.isEmpty()) return "NET-004" to "There is no such ID or group on this network."
        for (a in named) {
            if (st.groups.any { strip(it.address) == a }) {
                if (resolve(a).isEmpty()) return "NET-012" to "Nobody active is in the group $a."
            } else if (st.members.none { it.loginId == a && it.active }) {
                return "NET-004" to "There is no ID or group $a on this network."
            }
        }
        // The sender gets no copy of its own mail through a group it belongs to.
        fun reach(list: String) = list.split(',', ';').map { strip(it) }.filter { it.isNotEmpty() }
            .flatMap { a -> resolve(a).let { r -> if (r == listOf(a)) r else r - mail.from } }
        val open = (reach(mail.to) + reach(mail.cc)).distinct()
        val blind = reach(mail.bcc).distinct() - open.toSet()
        if (mail.forwardOf.isNotEmpty() && open.size + blind.size > 1)
            return "NET-005" to "A forward goes to one ID at a time."
        if (mail.asGroup.isNotBlank()) {
            val g = st.groups.firstOrNull { strip(it.address) == strip(mail.asGroup) }
            if (g == null || (mail.from != MASTER && !(g.role && mail.from in g.members)))
                return "NET-013" to "You can't send as ${strip(mail.asGroup)}."
        }
        // Bcc never shows on the other recipients' copies; a blind recipient sees only itself.
        deliver(mail.copy(bcc = ""), open)
        for (r in blind) deliver(mail.copy(bcc = r), listOf(r))

        // The shared desk: a role group addressed by an outsider opens an item; a reply from
        // one of its members, or sent as the group, answers it.
        val roles = st.groups.filter { it.role }
        val addressed = (mail.to.split(',', ';') + mail.cc.split(',', ';')).map { strip(it) }.toSet()
        val opened = roles.filter {
            strip(it.address) in addressed && mail.from !in it.members &&
                strip(mail.asGroup) != strip(it.address) && mail.forwardOf.isEmpty()
        }.map { DeskItem(strip(it.address), mail.id, mail.subject, mail.from, mail.sentAt) }
        val answered = roles.filter { mail.from in it.members || strip(mail.asGroup) == strip(it.address) }
            .map { strip(it.address) }.toSet()
        if (opened.isNotEmpty() || (answered.isNotEmpty() && state.desk.any { it.answeredAt == 0L && it.group in answered }))
            update { withDeskTracked(opened, answered, NetDesk.normal(mail.subject), mail, clock.now(), it) }
        return null
    }

    /**
     * Sends a "late reply" note for each shared-desk item past its group's reply hours to the
     * group's head (or the Master), once per item.
     */
    fun escalate() {
        val st = state
        val now = clock.now()
        val late = st.desk.filter { d ->
            val g = st.groups.firstOrNull { strip(it.address) == d.group }
            d.answeredAt == 0L && d.escalatedAt == 0L && g != null && g.replyHours > 0 &&
                now - d.at > g.replyHours * 3_600_000L
        }
        if (late.isEmpty()) return
        for (d in late) {
            val g = st.groups.first { strip(it.address) == d.group }
            val to = g.head.ifBlank { MASTER }
            deliver(NetMail(newId(), MASTER, to, "Late reply: ${d.subject}",
                "${d.from} wrote to ${g.address} ${(now - d.at) / 3_600_000L} h ago and nobody has answered yet " +
                    "(reply time ${g.replyHours} h).", now), listOf(to))
            event("Late reply escalated", mapOf("group" to d.group, "to" to to, "subject" to d.subject))
        }
        update { withEscalated(late, now, it) }
    }

    companion object {
        const val MASTER = "master"
        const val INVITE_MS = 3_600_000L
        const val RESET_VALID_MS = 86_400_000L
        const val MAX_TRIES = 5
        const val LOCK_MS = 900_000L
        /**
         * 30 days, as 30 × 86,400,000 ms.
         */
        const val STATES_MS = 2_592_000_000L

        private val PRESENCE = setOf("In office", "Remote", "Away")
        /**
         * 4 MiB, as 4 × 1024 × 1024.
         */
        private const val LIST_PART = 4_194_304
        /**
         * 2 to 32 characters, the first a lowercase letter or digit.
         */
        private val LOGIN = Regex("[a-z0-9][a-z0-9._-]{1,31}")
        private const val TOKEN = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

        /** True for loopback/link-local, or an address inside the prefix of any interface that is up. */
        fun sameLan(a: InetAddress): Boolean {
            if (a.isLoopbackAddress || a.isLinkLocalAddress) return true
            val b = a.address
            // If the interfaces cannot be listed, the address counts as not on the LAN.
            return runCatching {
                java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp }
                    .flatMap { it.interfaceAddresses }
                    .any { ia ->
                        val mine = ia.address.address
                        // An IPv4 address never matches an IPv6 interface, or the reverse.
                        if (mine.size != b.size) false
                        else {
                            val bits = ia.networkPrefixLength.toInt()
                            // Bits are compared most-significant first: bit i is bit (7 - i%8) of
                            // byte i/8, so a /24 prefix checks the first three bytes exactly. A
                            // zero prefix would match every address, so it is refused; the upper
                            // bound keeps byte indexes inside the array.
                            bits > 0 && bits <= b.size * 8 && (0 until bits).all { i ->
                                ((mine[i / 8].toInt() shr (7 - i % 8)) and 1) ==
                                    ((b[i / 8].toInt() shr (7 - i % 8)) and 1)
                            }
                        }
                    }
            }.getOrDefault(false)
        }



    /**
     * Each helper returns a new state and leaves the given one untouched.
     */
        /**
         * An entry with the same deviceId is replaced, and the new one goes to the end.
         */
        private fun withLegacy(d: LegacyDevice, s: HubState): HubState = s.copy(
            legacy = (s.legacy.filterNot { l -> l.deviceId == d.deviceId }) + d,
        )

        private fun withoutLegacy(deviceId: String, s: HubState): HubState = s.copy(
            legacy = s.legacy.filterNot { it.deviceId == deviceId },
        )

        // drops the used and the expired invitations, then attaches the device to the member
        private fun withPairedDevice(inv: Invitation, now: Long, fp: String, s: HubState): HubState = s.copy(
            invitations = s.invitations.filterNot { it.token == inv.token || it.expiresAt <= now },
            members = s.members.map { if (it.loginId == inv.loginId) it.copy(devices = (it.devices + fp).distinct()) else it },
        )

        private fun withDeskTracked(
            opened: List<DeskItem>,
            answeredGroups: Set<String>,
            norm: String,
            mail: NetMail,
            now: Long,
            s: HubState,
        ): HubState {
            val issued = s.desk.map {
                // A reply by a member of this group closes the assignment when the
                // normalised subject matches.
                if (it.answeredAt == 0L && it.group in answeredGroups &&
                    NetDesk.normal(it.subject) == norm)
                    it.copy(answeredAt = now, answeredBy = mail.from)
                else it
            }
            // Thirty days is 30 × 86,400,000 = 2,592,000,000 ms; open items (answeredAt 0) are
            // never dropped by age. takeLast keeps the last 2,000, so new openings, appended after
            // the existing items, survive the cap.
            return s.copy(desk = (issued + opened)
                // Closed 30 days ago or more → forget. Still open → keep.
                .filterNot { it.answeredAt != 0L && now - it.answeredAt >= 30L * 86_400_000L }
                .takeLast(2_000)) // hard ceiling on stored items
        }

        private fun withEscalated(late: List<DeskItem>, now: Long, s: HubState): HubState =
            s.copy(desk = s.desk.map {
                if (late.any { l -> l.group == it.group && l.mailId == it.mailId }) it.copy(escalatedAt = now) else it
            })

        /**
         * Queuing is keyed by recipient and mail id, so a repeat returns the state unchanged
         * instead of adding a duplicate.
         */
        private fun withQueued(r: String, mail: NetMail, s: HubState): HubState =
            if (s.queue.any { it.recipient == r && it.mail.id == mail.id }) s
            else s.copy(queue = s.queue + Queued(r, mail))
    }
}



/** Delivered — remove the queued copy addressed to this recipient. */
private fun dropDelivered(r: String, m: Wire.Got, s: HubState) =
    s.copy(queue = s.queue.filterNot { it.recipient == r && it.mail.id == m.id })

/**
 * If no member has this id, the copied state has the same members.
 */
private fun seenState(id: String, now: Long, s: HubState) =
    s.copy(members = s.members.map { if (it.loginId == id) it.copy(lastSeenAt = now) else it })
