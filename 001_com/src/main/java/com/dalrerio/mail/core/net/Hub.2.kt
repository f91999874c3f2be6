package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.licence.SeatReply
import com.dalrerio.mail.core.time.Clock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocket

class Hub(
    @Volatile private var state: HubState,
    private val clock: Clock = Clock,
    private val event: (kind: String, detail: Map<String, String>) -> Unit = { _, _ -> },
    /** When set, the Hub answers seat requests itself. */
    private val seats: ((road: String, request: Wire.SeatAsk) -> SeatReply)? = null,
    /** Where the internet relay should send remote clients, fetched fresh each Welcome. */
    private val relayAddress: () -> String? = { null },
    /** True when the address is on the company network; remote work rules apply otherwise. */
    private val isLocal: (InetAddress) -> Boolean = { false },
) : AutoCloseable {

    private val lock = Any()
    private val sessions = ConcurrentHashMap<String, CopyOnWriteArrayList<Session>>()
    private val seen = SeenTracker()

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
                listOfNotNull("multi", "updates", if (seats != null) "seats" else null, "roam", "handover"),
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
                    clock.now() - it.decidedAt < 2_592_000_000L &&
                    (lastSeenBefore == 0L || it.decidedAt >= lastSeenBefore - 60_000L) }
                .forEach { s.send(Wire.OutsideState(it.mail.id, it.state, it.note)) }

            while (true) {
                // A null frame ends the loop the same way Leave does. Frame types not listed are
                // ignored.
                val w = Frames.read(input) ?: break
                when (w) {
                    is Wire.Send -> receive(s, w.mail)
                    is Wire.Got -> update { st ->
                        val members = st.members.map { m ->
                            if (m.loginId != loginId) m
                            else m.copy(received = m.received + (w.received - m.received))
                        }
                        // Only ids not already held are appended. For example, received [a, b]
                        // with Got [b, c] gives [a, b, c]. loginId is added to storedFor at most
                        // once, so a repeated Got changes nothing.
                        st.copy(members = members, sent = st.sent.map { m ->
                            if (m.to.containsAll(w.received) && loginId !in m.storedFor) m.copy(storedFor = m.storedFor + loginId) else m
                        })
                    }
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
}
