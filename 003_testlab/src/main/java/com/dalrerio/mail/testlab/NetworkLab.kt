/*
 * Runs a hub and any number of member clients inside one test process over loopback TLS sockets,
 * optionally routing devices through a LinkSimulator placed in front of the hub port. The hub's
 * callbacks write into the lab's thread-safe lists and read its volatile switches at call time, so
 * a test flips a switch and then polls with eventually until the recorded effect appears. Each
 * Device records every listener callback it receives and pairs through an invite whose port is
 * rewritten to devicePort. The hub's saved state is kept in hubState and fed into each new Hub, so
 * restartHub resumes from the last successful save. RawSession speaks frames directly over a bare
 * TLS connection.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.licence.SeatReply
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.Frames
import com.dalrerio.mail.core.net.GroupInfo
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.HubState
import com.dalrerio.mail.core.net.MemberClient
import com.dalrerio.mail.core.net.MemberInfo
import com.dalrerio.mail.core.net.MemberState
import com.dalrerio.mail.core.net.NetMail
import com.dalrerio.mail.core.net.OutsideMail
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.net.Role
import com.dalrerio.mail.core.net.Tls
import com.dalrerio.mail.core.net.Wire
import com.dalrerio.mail.core.time.Clock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket

/**
 * A complete private network in one process: a real hub and real devices talking over
 * local sockets, optionally through a [link] simulator.
 */
class NetworkLab(
    val network: String = "demostar",
    val clock: Clock = Clock.SYSTEM,
    link: LinkProfile? = null,
) : AutoCloseable {

    /**
     * Every socket the lab opens, whether the port probe, the hub listener, fake hubs or raw
     * sessions, binds or connects to this address.
     */
    val loopback: InetAddress = InetAddress.getLoopbackAddress()
    /**
     * Created once per lab, so a restarted hub keeps the same key and fingerprint that invites and
     * RawSession check against.
     */
    val hubIdentity = DeviceIdentity.create("Master PC")
    /**
     * Each entry pairs an event name with its data map, appended by the hub's event callback.
     */
    val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    val toMaster = CopyOnWriteArrayList<NetMail>()
    val sentOutside = CopyOnWriteArrayList<OutsideMail>()

    // The hub's saved state. Survives restartHub.
    @Volatile var hubState = HubState(network)
    /**
     * When true, the save callback throws before touching hubState, so both hubState and saves
     * keep their last values.
     */
    @Volatile var diskFull = false
    /**
     * Counts only saves that completed.
     */
    val saves = AtomicInteger()

    /**
     * Called through the hub's lists callback on every request, so replacing it takes effect
     * without restarting the hub.
     */
    @Volatile var lists: (() -> Pair<String, ByteArray>?) = { null }
    /**
     * When non-null, every outside send throws an IOException with this message and nothing is
     * added to sentOutside.
     */
    @Volatile var outsideFails: String? = null
    /**
     * Makes the hub's isLocal check false for every address, whatever sameLan would say.
     */
    @Volatile var allRemote = false
    @Volatile var relayAddress = ""
    /**
     * When this is null or returns null, the hub gets a Refused reply saying no company licence is
     * loaded.
     */
    @Volatile var seatDesk: ((String, Wire.SeatAsk) -> SeatReply?)? = null

    /**
     * Fixed for the lab's life; every startHub binds the new hub to this same port.
     */
    val hubPort: Int

    /** The link simulator between the devices and the hub, or null for a direct hub. */
    val link: LinkSimulator?

    /** The port devices connect to. */
    val devicePort: Int get() = link?.port ?: hubPort

    /**
     * Replaced by each startHub, so a reference held from before a restart points at the closed
     * hub.
     */
    lateinit var hub: Hub
        private set

    val devices = CopyOnWriteArrayList<Device>()
    /**
     * Kept only so close can shut the hubs made by fakeMaster.
     */
    private val fakeHubs = CopyOnWriteArrayList<Hub>()

    init {
        // Grab a free port, then hand it to the hub. There is a tiny race between the probe
        // and the bind.
        hubPort = ServerSocket(0, 1, loopback).use { it.localPort }
        // The simulator is built from the hub's address and port, so devices connecting to it
        // reach the same hub.
        this.link = link?.let { LinkSimulator(loopback.hostAddress, hubPort, it) }
        startHub()
    }

    fun startHub() {
        // The callbacks read lab fields when invoked rather than capturing their values, so
        // changing a switch affects the hub that is already running.
        hub = Hub(
            hubState, hubIdentity,
            save = { state ->
                if (diskFull) throw IOException("There is no space left on the disk")
                hubState = state
                saves.incrementAndGet()
            },
            clock = clock,
            toMaster = { mail -> toMaster.add(mail) },
            sendOutside = { mail ->
                outsideFails?.let { throw IOException(it) }
                sentOutside.add(mail)
            },
            event = { event, data -> events.add(event to data) },
            lists = { lists() },
            seats = { device, ask -> seatDesk?.invoke(device, ask)
                ?: SeatReply.Refused("The Master's PC has no company licence loaded.") },
            relayAddress = { relayAddress },
            isLocal = { address -> !allRemote && Hub.sameLan(address) },
        )
        hub.start(hubPort, loopback)
    }

    /**
     * Only the hub is closed; hubState, the lists and the devices stay as they are.
     */
    fun stopHub() = hub.close()
    /**
     * A 100 ms pause sits between closing the old hub and binding the new one to the same hubPort.
     */
    fun restartHub() { stopHub(); Thread.sleep(100); startHub() }

    /**
     * Create the account and a device that has it.
     *
     * The device is paired and online before this returns.
     */
    fun join(
        loginId: String,
        name: String = loginId,
        role: Role = Role.CREW,
        password: String = "",
    ): Device {
        // The account is added only if the login is missing, so joining an existing login gives
        // that account one more device instead of failing.
        if (hub.state.members.none { it.loginId == loginId }) hub.addMember(loginId, name, role)
        // An empty password means the hub gets no password for this login.
        if (password.isNotEmpty()) hub.setPassword(loginId, password)
        // The password is copied onto the device so that newClient hands it to every client it
        // creates, including after restart.
        val device = Device(loginId, name).also { it.password = password }.also { devices.add(it) }
        // pair waits in awaitOnline, so join returns only once the device is online, or throws
        // AssertionError after the timeout.
        device.pair(invite(loginId))
        return device
    }

    /** A whole office: [n] accounts named after [prefix] in one call. */
    fun joinMany(n: Int, prefix: String = "crew", role: Role = Role.CREW): List<Device> =
        (1..n).map { join("$prefix$it", "${prefix.replaceFirstChar { c -> c.uppercase() }} $it", role) }

    /**
     * Issue a fresh invite. What the hub signed with is its real fingerprint; what devices
     * connect to is [devicePort] - the middlebox when a link simulator is attached.
     */
    fun invite(loginId: String): PairingInvite {
        // The hub signs the invite for the loopback host; only the port of the parsed invite is
        // then replaced.
        val issued = hub.invite(loginId, loopback.hostAddress)
        // With the hub on 40000 and a simulator on 40100, devicePort is 40100 and the invite
        // carries 40100; the !! throws if the hub's URI fails to parse.
        return PairingInvite.parse(issued.uri)!!.copy(port = devicePort)
    }

    /** Another Master: a real hub, a different key, the same protocol. */
    fun fakeMaster(): Hub = Hub(HubState(network), DeviceIdentity.create("Fake Master"), { }, clock).also {
        // Port 0 lets the system choose; it shares the network name but has its own key and a save
        // that does nothing.
        it.start(0, loopback)
        fakeHubs.add(it)
    }

    /** Poll until [check] holds. */
    fun eventually(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) {
        // The deadline uses the wall clock, not the lab's clock, so a test clock does not affect
        // timeouts.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // The check runs before the first sleep, so a condition that already holds returns at
            // once; otherwise it is retried every 25 ms.
            if (check()) return
            Thread.sleep(25)
        }
        throw AssertionError("Timed out waiting for: $what")
    }

    override fun close() {
        // Devices close first, then the fake hubs and the hub (each failure ignored), and the link
        // last.
        devices.forEach { it.close() }
        fakeHubs.forEach { runCatching { it.close() } }
        runCatching { hub.close() }
        link?.close()
    }

    /** One device: a real MemberClient at a real port. */
    inner class Device(val loginId: String, val name: String) : MemberClient.Listener {
        /**
         * Each device has its own key, separate from every other device's.
         */
        val identity = DeviceIdentity.create(name)
        /**
         * Written by the callback given to each client in newClient, so a restarted client resumes
         * from the same state.
         */
        @Volatile var state = MemberState()
        val mail = CopyOnWriteArrayList<NetMail>()
        val accepted = CopyOnWriteArrayList<String>()
        val refused = CopyOnWriteArrayList<Pair<String, String>>()
        val denied = CopyOnWriteArrayList<String>()
        val outside = CopyOnWriteArrayList<Pair<String, String>>()
        val snapshots = CopyOnWriteArrayList<String>()
        val listParts = CopyOnWriteArrayList<Wire.ListsPart>()
        val statusNotes = CopyOnWriteArrayList<String>()
        @Volatile var seatAsk: () -> Wire.SeatAsk? = { null }
        val seats = CopyOnWriteArrayList<Triple<String, String, PublicKey>>()
        val seatRefusals = CopyOnWriteArrayList<Pair<String, String>>()
        /**
         * Set only by onWelcome; awaitOnline waits for it to be non-null.
         */
        @Volatile var me: MemberInfo? = null
        @Volatile var route = ""
        @Volatile var members: List<MemberInfo> = emptyList()
        @Volatile var groups: List<GroupInfo> = emptyList()
        @Volatile var online = false

        @Volatile var password = ""

        lateinit var client: MemberClient
            private set

        override fun onWelcome(me: MemberInfo, members: List<MemberInfo>, groups: List<GroupInfo>) {
            this.me = me; this.members = members; this.groups = groups
        }
        override fun onDirectory(members: List<MemberInfo>, groups: List<GroupInfo>) {
            this.members = members; this.groups = groups
        }
        override fun onStatus(online: Boolean, note: String) { this.online = online; statusNotes.add(note) }
        override fun onMail(mail: NetMail) { this.mail.add(mail) }
        override fun onAccepted(id: String) { accepted.add(id) }
        /**
         * The mail id is dropped; only the code and reason are kept.
         */
        override fun onRefused(id: String, code: String, reason: String) { refused.add(code to reason) }
        override fun onOutsideState(id: String, state: String, note: String) { outside.add(state to note) }
        /**
         * A denial also marks the device offline, as seen by awaitOnline.
         */
        override fun onDenied(code: String, reason: String) { denied.add(code); online = false }
        override fun onRoute(route: String) { this.route = route }
        override fun onSnapshot(data: String, at: Long) { snapshots.add(data) }
        override fun onListsPart(version: String, index: Int, count: Int, data: String) { listParts.add(Wire.ListsPart(version, index, count, data)) }
        override fun seatAsk(): Wire.SeatAsk? = seatAsk.invoke()
        override fun onSeat(lease: String, sig: String, master: PublicKey) { seats.add(Triple(lease, sig, master)) }
        override fun onSeatRefused(reason: String, licenceText: String) { seatRefusals.add(reason to licenceText) }

        internal fun newClient(): MemberClient = MemberClient(state, identity, { state = it }, this, clock, name).also { it.password = password }
        /**
         * Replaces any previous client and blocks until online.
         */
        fun pair(invite: PairingInvite) { client = newClient(); client.pair(invite); awaitOnline() }
        /**
         * Closes the old client, ignoring errors, and starts a new one from the saved state
         * without pairing and without waiting to come online.
         */
        fun restart() {
            runCatching { client.close() }
            client = newClient()
            client.start()
        }
        /** Kill the live socket without going through the client - looks like the network died. */
        fun cutLink() {
            // Reads the client's private field named socket by reflection, so closing it bypasses
            // the client's own shutdown.
            val field = MemberClient::class.java.getDeclaredField("socket").also { it.isAccessible = true }
            // as? yields null when the field holds no SSLSocket, and close errors are ignored.
            runCatching { (field.get(client) as? javax.net.ssl.SSLSocket)?.close() }
        }

        /**
         * All three must hold: the listener saw online status, the client reports online and a
         * welcome has arrived.
         */
        fun awaitOnline(timeoutMs: Long = 20_000) = eventually("$loginId online", timeoutMs) { online && client.isOnline && me != null }
        fun awaitOffline(timeoutMs: Long = 20_000) = eventually("$loginId offline", timeoutMs) { !client.isOnline }
        fun has(body: String) = mail.any { it.body == body }
        fun count(body: String) = mail.count { it.body == body }

        fun send(to: String, subject: String, body: String) = client.send(to, subject, body)
        fun close() = runCatching { client.close() }
    }

    /**
     * A raw TLS session: the handshake yes, then nothing the client library would have done.
     * For abuse that no healthy client can produce.
     */
    inner class RawSession(identity: DeviceIdentity, port: Int = devicePort, hubFingerprint: String = hubIdentity.fingerprint) : AutoCloseable {
        /**
         * The socket trusts only the given hub fingerprint and is restricted by Tls before it
         * connects.
         */
        private val socket = (Tls.deviceContext(identity, hubFingerprint).socketFactory.createSocket() as SSLSocket)
            .apply {
                Tls.restrict(this)
                connect(InetSocketAddress(loopback, port), 5_000)
                // A read that waits more than 20 seconds fails with a timeout instead of hanging
                // the test.
                soTimeout = 20_000
                startHandshake()
            }
        private val input = DataInputStream(socket.inputStream.buffered())
        private val out = DataOutputStream(socket.outputStream.buffered())

        fun send(w: Wire) = Frames.write(out, w)
        fun read(): Wire? = Frames.read(input)
        /**
         * Frames of other types are read and dropped; the sequence ends when read returns null,
         * and then the result is null.
         */
        inline fun <reified T : Wire> until(): T? = generateSequence { read() }.filterIsInstance<T>().firstOrNull()
        /**
         * The empty let discards the Result so close returns Unit.
         */
        override fun close() = runCatching { socket.close() }.let {}
    }
}
