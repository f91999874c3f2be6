package com.dalrerio.mail.core.net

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
    private val seats: ((ownerFp: String, query: Wire.SeatAsk) -> SeatReply?)? = null,
    /** The deployment's company fields. Empty = none. */
    private val company: () -> Map<String, Pair<String, String>> = { emptyMap() },
    /** The relay address. Empty = none. */
    private val relayAddress: () -> String = { "" },
    /** Whether an address is this machine. */
    private val isLocal: (InetAddress) -> Boolean = Companion::isLocalAddress,
    /** Checks the hub-local admin's code. Null = no such code. */
    private val adminCode: ((String) -> Boolean)? = null,
    /** The slip a mail to the outside world carries. Null = no slip. */
    private val screen: (OutsideMail) -> String? = { null },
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

    private val seen = HubSeen()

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

    fun start(port: Int = 7420, bind: InetAddress? = null) {
        val ctx = Tls.hubContext(identity)
        val s = ctx.serverSocketFactory.createServerSocket() as SSLServerSocket
        // Every connection must present a client certificate, or the handshake fails.
        s.needClientAuth = true
        Tls.restrict(s)
        // Takes effect only if set before bind, so the port can be bound again soon after a close.
        s.reuseAddress = true
        s.bind(java.net.InetSocketAddress(bind, port))   // null = every interface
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

        private val adminJson = Json { ignoreUnknownKeys = true }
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
    }
}
