/*
 * Runs a real Hub on a loopback port and talks to it through Peer devices, which open pinned TLS
 * sockets and exchange Wire frames, to cover pairing, sign-in, mail routing, outside mail, admin
 * and standby jobs. The hub is wired to test hooks: a FakeClock for time, a list that records
 * outside sends, volatile switches that make outside sends fail, mark every address remote or
 * supply lists data, and a callback that keeps the last saved state. Every Peer registers itself
 * in peers, and close() shuts them all before the hub after each test. Peer.open always
 * reconnects, so each open begins a new session.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.licence.SeatReply
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.Discovery
import com.dalrerio.mail.core.net.FEATURE_MULTI
import com.dalrerio.mail.core.net.Frames
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.HubState
import com.dalrerio.mail.core.net.NetMail
import com.dalrerio.mail.core.net.OutsideMail
import com.dalrerio.mail.core.net.RemoteRule
import com.dalrerio.mail.core.net.SignedMail
import com.dalrerio.mail.core.net.Standby
import com.dalrerio.mail.core.net.Role
import com.dalrerio.mail.core.net.Tls
import com.dalrerio.mail.core.net.Wire
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The hub on loopback as NetworkLab starts it, with member devices speaking the frames
 * MemberClient writes over their own pinned TLS sessions.
 */
class HubNetworkTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val clock = FakeClock()
    private val sentOutside = CopyOnWriteArrayList<OutsideMail>()
    /**
     * When set, the sendOutside hook throws an IOException with this text, so an approval fails
     * with it as the note.
     */
    @Volatile private var outsideFails: String? = null
    /**
     * Makes isLocal false for every address, so sign-ins count as coming from off the LAN.
     */
    @Volatile private var allRemote = false
    /**
     * What the hub's lists hook returns: a version with its bytes, or null for none.
     */
    @Volatile private var lists: Pair<String, ByteArray>? = null
    private val hubIdentity = DeviceIdentity.create("Master PC")
    /**
     * Each state the hub saves lands here; the restart test builds a new hub from the last one.
     */
    @Volatile private var saved: HubState? = null
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh hub, started on port 0
     * so that a free port is chosen and then read back through hub.port. The seats hook always
     * refuses, and the admin-code hook accepts a single fixed code.
     */
    private val hub = Hub(
        HubState("demostar"), hubIdentity, { saved = it },
        clock = clock,
        sendOutside = { mail -> outsideFails?.let { throw IOException(it) }; sentOutside.add(mail) },
        lists = { lists },
        isLocal = { address -> !allRemote && Hub.sameLan(address) },
        seats = { _, _ -> SeatReply.Refused("The Master's PC has no company licence loaded.", "") },
        adminCode = { code -> code == "246810" },
    ).also { it.start(0, loopback) }

    /**
     * Every Peer adds itself here on creation, so close() can hang up all of them.
     */
    private val peers = CopyOnWriteArrayList<Peer>()

    // Devices hang up first: a hub session closing on a device that still holds its end waits for
    // that device's answer.
    @AfterEach
    fun close() {
        peers.forEach { it.close() }
        hub.close()
    }

    /** One member device with its own key. */
    inner class Peer(val identity: DeviceIdentity = DeviceIdentity.create("Crew PC")) : AutoCloseable {
        private var socket: SSLSocket? = null
        private lateinit var input: DataInputStream
        private lateinit var out: DataOutputStream
        init { peers.add(this) }

        /** Opens a session with [first] and returns the hub's answer to it. */
        fun open(first: Wire): Wire? {
            // Closing first drops any earlier session, so calling open again starts a fresh one,
            // as the sign-in tests do over and over.
            close()
            // The TLS context presents this device's key and trusts only the hub's fingerprint.
            val s = Tls.deviceContext(identity, hubIdentity.fingerprint).socketFactory.createSocket() as SSLSocket
            Tls.restrict(s)
            s.connect(InetSocketAddress(loopback, hub.port), 5_000)
            // The 20-second read timeout turns a missing answer into a failed read instead of a
            // hung test.
            s.soTimeout = 20_000
            // The handshake runs before the streams are wrapped, so a pinning failure shows up
            // here.
            s.startHandshake()
            socket = s
            input = DataInputStream(s.inputStream.buffered())
            out = DataOutputStream(s.outputStream.buffered())
            send(first)
            // The first frame read is taken as the hub's answer; the remote sign-in test allows
            // for a directory arriving first.
            return read()
        }

        fun send(w: Wire) = Frames.write(out, w)
        fun read(): Wire? = Frames.read(input)
        /**
         * Reads frames and skips every one not of type T; a null read ends the sequence, and
         * first() then throws NoSuchElementException.
         */
        inline fun <reified T : Wire> until(): T = generateSequence { read() }.filterIsInstance<T>().first()
        /**
         * Close errors are ignored, so repeated closes and closing a peer that never opened do
         * nothing.
         */
        override fun close() { runCatching { socket?.close() } }
    }

    private fun pair(loginId: String): Peer {
        // Adds the member, named with the upper-cased login ID, only if it is missing, so pair
        // also works for a member that already exists.
        if (hub.state.members.none { it.loginId == loginId }) hub.addMember(loginId, loginId.uppercase())
        // The invite is made for the loopback address, and its token is spent by one Pair frame.
        val invite = hub.invite(loginId, loopback.hostAddress)
        return Peer().also { assertTrue(it.open(Wire.Pair(invite.token, "PC of $loginId")) is Wire.Welcome) }
    }

    /**
     * Polls every 20 ms for at most 10 seconds and fails with the description when time runs out.
     */
    private fun eventually(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for: $what")
            Thread.sleep(20)
        }
    }

    private fun offline(peer: Peer, loginId: String) {
        // The hub notices the closed socket later, so this waits until the login drops out of
        // hub.online.
        peer.close()
        eventually("$loginId offline") { loginId !in hub.online }
    }

    /**
     * The sender is left blank and the sent time 0; the delivery test shows the hub fills them in
     * with the signed-in login and the clock time.
     */
    private fun mail(id: String, to: String, body: String = id, subject: String = "Subject $id") =
        NetMail(id, "", to, subject, body, 0)

    @Test
    fun `a device pairs with an invite once and then signs in with its login`() {
        hub.addMember("ann", "Ann")
        val invite = hub.invite("ann", loopback.hostAddress)
        val ann = Peer()
        val welcome = ann.open(Wire.Pair(invite.token, "Ann's PC")) as Wire.Welcome
        assertEquals("ann", welcome.me.loginId)
        assertEquals("demostar", welcome.network)
        assertTrue(FEATURE_MULTI in welcome.features)
        assertTrue(ann.identity.fingerprint in hub.state.members.first { it.loginId == "ann" }.devices)

        // Once the device is paired, a plain Hello with the login ID gets a Welcome, since no
        // password is set yet.
        assertTrue(ann.open(Wire.Hello("ann")) is Wire.Welcome)
        // The token works once.
        assertEquals("NET-003", (Peer().open(Wire.Pair(invite.token, "Other PC")) as Wire.Denied).code)
        // A device nobody paired can't sign in as ann.
        assertEquals("NET-002", (Peer().open(Wire.Hello("ann")) as Wire.Denied).code)
    }

    @Test
    fun `an invitation made before the ID was stopped does not pair`() {
        hub.addMember("dora", "Dora")
        val invite = hub.invite("dora", loopback.hostAddress)
        hub.revoke("dora")
        assertEquals("NET-003", (Peer().open(Wire.Pair(invite.token, "Dora's PC")) as Wire.Denied).code)
    }

    @Test
    fun `wrong passwords count down, the fifth locks the login for 15 minutes`() {
        val bob = pair("bob")
        hub.setPassword("bob", "right password 1")
        // Each attempt opens a new session with the given password.
        fun hello(pw: String) = bob.open(Wire.Hello("bob", pw))

        // An empty password is refused without counting as a failed try.
        assertEquals("NET-006", (hello("") as Wire.Denied).code)
        assertEquals(0, hub.state.members.first { it.loginId == "bob" }.failedTries)
        // Four wrong tries get NET-006, and the fifth gets NET-007, the lock code.
        repeat(4) { assertEquals("NET-006", (hello("wrong") as Wire.Denied).code) }
        assertEquals("NET-007", (hello("wrong") as Wire.Denied).code)
        // Locked: even the right password is refused until the lock ends.
        assertEquals("NET-007", (hello("right password 1") as Wire.Denied).code)
        // The lock lasts 15 minutes, so 16 minutes on the fake clock is past it; the successful
        // sign-in resets the counter to 0.
        clock.advanceMinutes(16)
        assertTrue(hello("right password 1") is Wire.Welcome)
        assertEquals(0, hub.state.members.first { it.loginId == "bob" }.failedTries)
    }

    @Test
    fun `from off the LAN the remote-work rule decides`() {
        val ann = pair("ann")
        // From here on every address counts as remote, so the remote-work rule decides.
        allRemote = true
        // With no rule set the code is NET-009; allowed with no days, it is NET-010.
        assertEquals("NET-009", (ann.open(Wire.Hello("ann")) as Wire.Denied).code)
        hub.setRemoteRule("ann", RemoteRule(allowed = true, days = emptyList()))
        assertEquals("NET-010", (ann.open(Wire.Hello("ann")) as Wire.Denied).code)
        // The rule lists days 1 to 7 and the full-day window, and the clock is then set to midday
        // local time.
        hub.setRemoteRule("ann", RemoteRule(true, (1..7).toList(), "00:00", "23:59"))
        clock.set(java.time.LocalDateTime.of(2026, 10, 23, 12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant())
        // Signing in from off the LAN sets the presence to Remote, whose directory may come first.
        val first = ann.open(Wire.Hello("ann"))
        assertEquals("remote", ((first as? Wire.Welcome) ?: ann.until<Wire.Welcome>()).route)
        assertEquals("Remote", hub.state.members.first { it.loginId == "ann" }.presence)
    }

    @Test
    fun `mail to an online member is delivered, accepted, and dropped from the queue on Got`() {
        val ann = pair("ann")
        val bob = pair("bob")
        // The sender gets Accepted with the mail's id; the recipient gets Deliver with the sender
        // and sent time filled in by the hub.
        ann.send(Wire.Send(mail("M1", "bob", "first")))
        assertEquals("M1", ann.until<Wire.Accepted>().id)
        val got = bob.until<Wire.Deliver>().mail
        assertEquals("first", got.body)
        assertEquals("ann", got.from)
        assertEquals(clock.now(), got.sentAt)
        // The queue is polled because the hub handles Got on its side after send returns.
        bob.send(Wire.Got("M1"))
        eventually("queue drained") { hub.state.queue.isEmpty() }
    }

    @Test
    fun `mail for an offline member waits in the queue until it signs in`() {
        val ann = pair("ann")
        val bob = pair("bob")
        offline(bob, "bob")
        ann.send(Wire.Send(mail("M2", "bob", "later")))
        ann.until<Wire.Accepted>()
        // The mail waits as a single queue entry for the offline recipient.
        assertEquals(listOf("bob"), hub.state.queue.map { it.recipient })

        assertTrue(bob.open(Wire.Hello("bob")) is Wire.Welcome)
        // Signing in again delivers the waiting mail on the new session.
        assertEquals("later", bob.until<Wire.Deliver>().mail.body)
        bob.send(Wire.Got("M2"))
        eventually("queue drained") { hub.state.queue.isEmpty() }
    }

    @Test
    fun `a mail sent twice is accepted twice but queued and routed once`() {
        val ann = pair("ann")
        val bob = pair("bob")
        offline(bob, "bob")
        repeat(2) {
            // Both sends carry the same id; each gets Accepted, yet the queue holds one entry.
            ann.send(Wire.Send(mail("M3", "bob")))
            assertEquals("M3", ann.until<Wire.Accepted>().id)
        }
        assertEquals(1, hub.state.queue.size)
    }

    @Test
    fun `the Master sends as Master`() {
        val ann = pair("ann")
        // Mail from the hub comes from the master login and keeps the id that sendAsMaster
        // returned.
        val sent = hub.sendAsMaster("ann", "Drill", "Fire drill at 10:00")
        val got = ann.until<Wire.Deliver>().mail
        assertEquals(sent.id, got.id)
        assertEquals("master", got.from)
    }

    @Test
    fun `refusals carry their codes and nothing is queued`() {
        val ann = pair("ann")
        // Paired and then closed, so bob exists with a device but is offline.
        pair("bob").close()
        hub.addMember("carl", "Carl")
        // ops is a role group containing bob; deck's only member is carl, who is revoked next, so
        // deck has no active member.
        hub.setGroup("ops", "Operations", listOf("bob"), role = true)
        hub.setGroup("deck", "Deck", listOf("carl"))
        hub.revoke("carl")

        // Sends the mail and returns the code of the Refused frame, checking that it carries the
        // same mail id.
        fun refusal(m: NetMail): String {
            ann.send(Wire.Send(m))
            return ann.until<Wire.Refused>().also { assertEquals(m.id, it.id) }.code
        }
        // An unknown login and a revoked one both get NET-004.
        assertEquals("NET-004", refusal(mail("R1", "nobody")))
        assertEquals("NET-004", refusal(mail("R2", "carl")))
        // A group address with no active member gets NET-012.
        assertEquals("NET-012", refusal(mail("R3", "deck@demostar")))
        // A forward addressed to two recipients gets NET-005.
        assertEquals("NET-005", refusal(mail("R4", "bob, master").copy(forwardOf = "X1")))
        // Sending as the ops group, which the sender is not in, gets NET-013.
        assertEquals("NET-013", refusal(mail("R5", "master").copy(asGroup = "ops")))
        // None of the refused mails reached the queue.
        assertTrue(hub.state.queue.isEmpty())
    }

    @Test
    fun `a group reaches its active members and Bcc stays off the other copies`() {
        val ann = pair("ann")
        pair("bob").close()
        pair("carl").close()
        pair("dan").close()
        // The group lists bob, carl and the sender; dan appears only as Bcc.
        hub.setGroup("deck", "Deck", listOf("bob", "carl", "ann"))
        ann.send(Wire.Send(mail("G1", "deck").copy(bcc = "dan")))
        ann.until<Wire.Accepted>()
        // Maps each queued recipient to the Bcc field of its copy: dan's copy keeps the Bcc, and
        // the group members' copies have it blank.
        val q = hub.state.queue.associate { it.recipient to it.mail.bcc }
        // The sender gets no copy through its own group.
        assertEquals(mapOf("bob" to "", "carl" to "", "dan" to "dan"), q)
    }

    @Test
    fun `outside mail waits for the Master and goes out once approved`() {
        val ann = pair("ann")
        ann.send(Wire.Outside(OutsideMail("O1", "", "agent@port-agency.example.net", subject = "ETA", body = "ETA 14:00")))
        // Outside mail is held on the hub's waiting list and the sender is told it is waiting; the
        // hook sends nothing before approve.
        assertEquals(Wire.OutsideState("O1", "waiting"), ann.until<Wire.OutsideState>())
        assertEquals(listOf("O1"), hub.waitingOutside().map { it.mail.id })
        assertTrue(sentOutside.isEmpty())

        // approve calls the sendOutside hook with the sender filled in and reports the sent state
        // back to the device.
        assertEquals("sent", hub.approve("O1").state)
        assertEquals("ann", sentOutside.single().from)
        assertEquals("sent", ann.until<Wire.OutsideState>().state)
        assertTrue(hub.waitingOutside().isEmpty())
    }

    @Test
    fun `the approver returns outside mail by a mail reply`() {
        val ann = pair("ann")
        val bob = pair("bob")
        // With bob set as approver for the sender, the approval request reaches bob as ordinary
        // mail whose subject starts with Approve and the mail id.
        hub.setApprover("ann", "bob")
        ann.send(Wire.Outside(OutsideMail("O2", "", "agent@port-agency.example.net", subject = "Fees", body = "b")))
        val ask = bob.until<Wire.Deliver>().mail
        assertTrue(ask.subject.startsWith("Approve O2"))

        // A mail to master with Return and the mail id as subject returns the outside mail, and
        // its body becomes the note.
        bob.send(Wire.Send(mail("B1", "master", "Not this agent", subject = "Return O2")))
        var state: Wire.OutsideState
        // Waiting-state frames may still arrive, so reading goes on until a different state comes.
        do state = ann.until<Wire.OutsideState>() while (state.state == "waiting")
        assertEquals(Wire.OutsideState("O2", "returned", "Not this agent"), state)
        assertTrue(sentOutside.isEmpty())
    }

    @Test
    fun `an outside send that fails stays failed until a retry gets it out`() {
        pair("ann").send(Wire.Outside(OutsideMail("O3", "", "x@example.net", subject = "S", body = "b")))
        // Polled because the Outside frame is sent without waiting for an answer.
        eventually("held") { hub.waitingOutside().isNotEmpty() }
        outsideFails = "Connection refused by the mail server"
        // With the hook set to fail, approve returns the failed state with the exception message
        // as the note, and the mail moves to the failed list.
        val failed = hub.approve("O3")
        assertEquals("failed", failed.state)
        assertEquals("Connection refused by the mail server", failed.note)
        assertEquals(listOf("O3"), hub.failedOutside().map { it.mail.id })
        outsideFails = null
        // retry sends it once the hook works again, and only one outside send is recorded in all.
        assertEquals("sent", hub.retry("O3").state)
        assertEquals(1, sentOutside.size)
    }

    @Test
    fun `a late reply on a role group goes once to its head`() {
        val ann = pair("ann")
        val bob = pair("bob")
        pair("carl").close()
        // ops is a role group with bob as member and carl as head, and replies are due within two
        // hours.
        hub.setGroup("ops", "Operations", listOf("bob"), role = true, head = "carl", replyHours = 2)
        for ((id, subject) in listOf("D1" to "Bunkers", "D2" to "Stores")) {
            ann.send(Wire.Send(mail(id, "ops", subject = subject)))
            ann.until<Wire.Accepted>()
        }
        // bob answers Stores in time; Bunkers stays open.
        bob.send(Wire.Send(mail("D3", "ann", subject = "Re: Stores")))
        bob.until<Wire.Accepted>()
        // After one hour nothing is late, so escalate queues nothing for the head.
        clock.advanceHours(1)
        hub.escalate()
        assertTrue(hub.state.queue.none { it.recipient == "carl" })

        // Three hours in, Bunkers is past its two hours; escalate runs twice to show that the late
        // notice is queued only once.
        clock.advanceHours(2)
        hub.escalate()
        hub.escalate()
        assertEquals(listOf("Late reply: Bunkers"),
            hub.state.queue.filter { it.recipient == "carl" }.map { it.mail.subject })
    }

    @Test
    fun `a sign-in reset is asked, then used once the Master approves it`() {
        val ann = pair("ann")
        // The first ask files a request and gets approved=false; after the Master approves, the
        // next ask gets approved=true and the request is cleared.
        assertEquals(false, (ann.open(Wire.ResetAsk("ann")) as Wire.Reset).approved)
        assertEquals(listOf("ann"), hub.resetRequests().map { it.loginId })
        hub.approveReset("ann", "master")
        assertEquals(Wire.Reset(true, "Approved by master"), ann.open(Wire.ResetAsk("ann")))
        assertTrue(hub.resetRequests().isEmpty())
    }

    @Test
    fun `remote admin needs the Master and the admin code, and five wrong codes lock it`() {
        val ann = pair("ann")
        hub.setPassword("master", "master password 1")
        // Sends an admin create request carrying the given code on the current session and waits
        // for its result.
        fun admin(code: String): Wire.AdminResult {
            ann.send(Wire.AdminAsk("A-$code", "create", mapOf("loginId" to "dan", "name" to "Dan"), code))
            return ann.until<Wire.AdminResult>()
        }
        assertTrue(ann.open(Wire.Hello("ann")) is Wire.Welcome)
        // Signed in as a crew login, the request is refused for not coming from the Master, even
        // with the right code.
        assertEquals("Only the Master can make admin changes.", admin("246810").message)

        // Signing in as the Master on ann's PC is roaming, with the Master's password.
        assertEquals("master", (ann.open(Wire.Hello("master", "master password 1")) as Wire.Welcome).me.loginId)
        // Four wrong codes are refused; the fifth locks admin, and while it is locked even the
        // right code is refused.
        repeat(4) { assertEquals(false, admin("000000").ok) }
        assertTrue(admin("000000").message.contains("now locked"))
        assertTrue(admin("246810").message.contains("locked"))
        // 16 minutes on the fake clock ends the lock, and the create then adds the new member.
        clock.advanceMinutes(16)
        assertTrue(admin("246810").ok)
        assertTrue(hub.state.members.any { it.loginId == "dan" })
    }

    @Test
    fun `the lists go out in 4 MiB parts only to a device that holds another version`() {
        // 4 MiB plus 10 bytes forces a second part, and the repeating byte pattern lets the joined
        // bytes be compared exactly.
        val data = ByteArray(4 * 1024 * 1024 + 10) { (it % 251).toByte() }
        lists = "v2" to data
        val ann = pair("ann")
        // Asking with a different version gets the data in two Base64 parts, index 0 and 1 of
        // count 2.
        ann.send(Wire.ListsAsk("v1"))
        val parts = listOf(ann.until<Wire.ListsPart>(), ann.until<Wire.ListsPart>())
        assertEquals(listOf(0 to 2, 1 to 2), parts.map { it.index to it.count })
        val joined = parts.flatMap { java.util.Base64.getDecoder().decode(it.data).toList() }
        assertTrue(data.contentEquals(joined.toByteArray()))

        ann.send(Wire.ListsAsk("v2"))
        // Asking with the current version gets a single part with index 0, count 0 and no data.
        assertEquals(Wire.ListsPart("v2", 0, 0, ""), ann.until<Wire.ListsPart>())
    }

    @Test
    fun `number blocks follow on from each other and keep to 10 to 500 numbers`() {
        val ann = pair("ann")
        // A request for 5 numbers is raised to 10 and one for 5000 is cut to 500; the second block
        // starts right after the first block's last number.
        ann.send(Wire.BlockAsk("MAIN", "2026", 5))
        val first = ann.until<Wire.Block>().block
        ann.send(Wire.BlockAsk("MAIN", "2026", 5000))
        val second = ann.until<Wire.Block>().block
        assertEquals(10, first.size)
        assertEquals(first.last + 1, second.first)
        assertEquals(500, second.size)
    }

    @Test
    fun `a restarted hub takes its devices back from the saved state`() {
        // Pairing makes the hub save a state that includes the device, and the callback keeps it
        // in saved.
        val ann = pair("ann")
        ann.close()
        hub.close()
        // The new hub starts from that saved state with a no-op save callback and the same
        // identity, so the device's pin still matches.
        Hub(saved!!, hubIdentity, { }, clock).use { again ->
            again.start(0, loopback)
            // Opens the socket by hand against the new hub's port, as Peer.open does but without
            // Tls.restrict.
            val s = Tls.deviceContext(ann.identity, hubIdentity.fingerprint).socketFactory.createSocket() as SSLSocket
            s.use {
                it.connect(InetSocketAddress(loopback, again.port), 5_000)
                it.soTimeout = 20_000
                Frames.write(DataOutputStream(it.outputStream.buffered()), Wire.Hello("ann"))
                assertTrue(Frames.read(DataInputStream(it.inputStream.buffered())) is Wire.Welcome)
            }
        }
    }

    @Test
    fun `presence goes round the network in a directory`() {
        val ann = pair("ann")
        val bob = pair("bob")
        ann.send(Wire.Presence("Away"))
        var dir: Wire.Directory
        // Directories keep arriving as presence changes, so reading goes on until the member's
        // presence shows Away.
        do dir = bob.until<Wire.Directory>() while (dir.members.first { it.loginId == "ann" }.presence != "Away")
        // A presence text the hub doesn't take ends up as an empty presence in the directory.
        ann.send(Wire.Presence("On the moon"))
        do dir = bob.until<Wire.Directory>() while (dir.members.first { it.loginId == "ann" }.presence == "Away")
        assertEquals("", dir.members.first { it.loginId == "ann" }.presence)
    }

    @Test
    fun `the standby Master gets the sealed snapshot and opens it with the passphrase alone`() {
        val ann = pair("ann")
        // The snapshot is sealed with a new key, and that key is wrapped with the passphrase, so
        // opening needs only the passphrase.
        val key = Standby.newKey()
        val sealed = Standby.snapshot(Standby.Package(hub.state, "cert", "private", 1), key,
            Standby.wrap(key, "long recovery phrase".toCharArray()))
        // With no standby set, the hub sends nothing and returns false.
        assertEquals(false, hub.sendSnapshot(sealed))
        hub.setStandby("ann", true)
        assertTrue(hub.sendSnapshot(sealed))
        val got = ann.until<Wire.Snapshot>().data
        // Sending records the clock time as the last snapshot time.
        assertEquals(clock.now(), hub.state.lastSnapshotAt)
        assertEquals("demostar", Standby.open(got, "long recovery phrase".toCharArray()).state.network)
        assertEquals("That recovery passphrase does not open this copy",
            runCatching { Standby.open(got, "wrong recovery phrase".toCharArray()) }.exceptionOrNull()?.message)
    }

    @Test
    fun `without a licence the hub refuses a seat`() {
        val ann = pair("ann")
        ann.send(Wire.SeatAsk("Ann's PC", "ann"))
        // The seats hook always refuses, and the device receives its reason unchanged.
        assertEquals("The Master's PC has no company licence loaded.", ann.until<Wire.SeatRefused>().reason)
    }

    @Test
    fun `a handover pack waits for the crew change, which gives the ID to the next person`() {
        val ann = pair("ann")
        val mails = listOf(NetMail("H1", "ann", "agent", "Stores", "list", 1))
        // The hub acknowledges the pack with an AdminResult and holds it until the crew change.
        ann.send(Wire.HandoverPack("P1", "Watch the boiler", mails))
        assertTrue(ann.until<Wire.AdminResult>().ok)
        assertEquals("Watch the boiler", hub.packs().single { it.loginId == "ann" }.notes)

        // keepDevices is empty, so the one paired device is unpaired and the member is left with
        // no devices.
        val record = hub.handOver("ann", "Ann Two", "new password 1", keepDevices = emptySet())
        assertEquals("Ann Two", record.toName)
        assertEquals(1, record.unpairedDevices)
        val member = hub.state.members.first { it.loginId == "ann" }
        assertEquals("Ann Two", member.name)
        assertTrue(member.devices.isEmpty())
        assertTrue(hub.packs().isEmpty())
        // The pack's mails and the handover note wait for the next person.
        val queued = hub.state.queue.filter { it.recipient == "ann" }.map { it.mail.subject }
        // The pack's mail comes first in the queue and the handover note last.
        assertEquals("Stores", queued.first())
        assertTrue(queued.last().startsWith("Crew change: handover note"))
        // The handover ends the old device's session, so read gets null.
        assertEquals(null, ann.read())
    }

    @Test
    fun `while the link is down mail rides ordinary e-mail both ways, once each`() {
        val ann = pair("ann")
        val bob = pair("bob")
        offline(bob, "bob")
        ann.send(Wire.Send(mail("R1", "bob", "by relay")))
        ann.until<Wire.Accepted>()
        assertTrue(hub.relayOut(afterMs = 0).isEmpty())          // no outside address yet
        hub.setEmail("bob", "bob@home.example")
        // Once bob has an outside address, relayOut returns the waiting mail paired with it, and a
        // second call returns nothing, so each mail is relayed once.
        assertEquals(listOf("bob@home.example" to "R1"), hub.relayOut(afterMs = 0).map { (m, n) -> m.email to n.id })
        assertTrue(hub.relayOut(afterMs = 0).isEmpty())
        // gotByRelay is the receipt for a relayed mail and removes it from the queue.
        hub.gotByRelay("bob", "R1")
        assertTrue(hub.state.queue.isEmpty())

        // Mail signed with bob's device key is taken as coming from bob and delivered to ann; mail
        // signed with an unpaired key gets null.
        val fromBob = SignedMail.relay(mail("R2", "ann", "back by mail"), bob.identity, clock.now())
        assertEquals("bob", hub.relayIn(fromBob))
        assertEquals("back by mail", ann.until<Wire.Deliver>().mail.body)
        assertEquals(null, hub.relayIn(SignedMail.relay(mail("R3", "ann"), DeviceIdentity.create("Stranger"), clock.now())))
    }

    @Test
    fun `relayed mail the hub refuses is not reported as accepted`() {
        val bob = pair("bob")
        // A validly signed relay to an unknown login is refused, so relayIn returns null rather
        // than a login.
        assertEquals(null, hub.relayIn(SignedMail.relay(mail("R9", "nobody"), bob.identity, clock.now())))
    }

    @Test
    fun `a device on the LAN is found by its discovery answer`() {
        // Opening and closing a datagram socket on port 0 yields a free UDP port for the discovery
        // answer.
        val port = java.net.DatagramSocket(0, loopback).use { it.localPort }
        // The answer names the network, a hub port and a route word, and find on loopback must
        // return exactly that one answer.
        Discovery.answer("demostar", 7420, port, loopback, "ship").use {
            val found = Discovery.find(port, 800, listOf(loopback))
            assertEquals(listOf(Discovery.Found(loopback.hostAddress, 7420, "demostar", "ship")), found)
        }
    }

    @Test
    fun `a stopped ID is turned away until resumed, and the health report names what needs doing`() {
        val bob = pair("bob")
        // Revoking drops the session, and Hello gets no Welcome until resume.
        hub.revoke("bob")
        eventually("bob dropped") { "bob" !in hub.online }
        assertTrue(bob.open(Wire.Hello("bob")) !is Wire.Welcome)
        hub.resume("bob")
        assertTrue(bob.open(Wire.Hello("bob")) is Wire.Welcome)
        hub.editMember("bob", "Bob Bosun", Role.CREW)
        offline(bob, "bob")
        // Mail queued for the offline member shows up in the health report.
        hub.sendAsMaster("bob", "Stores", "list")
        // problems lists each issue as text, with the missing standby first.
        val problems = hub.health().problems(clock.now())
        assertEquals("Bob Bosun", hub.state.members.first { it.loginId == "bob" }.name)
        assertTrue(problems.first().startsWith("No standby Master is set."))
        assertTrue("1 message waiting for bob, who is offline." in problems)
        // Deleting the member removes it along with its queued mail.
        hub.deleteMember("bob")
        assertTrue(hub.state.members.none { it.loginId == "bob" } && hub.state.queue.isEmpty())
    }
}
