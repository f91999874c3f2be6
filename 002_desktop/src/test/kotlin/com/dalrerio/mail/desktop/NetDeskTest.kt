/*
 * Runs the desktop's ship-network member, the Net object, against a real Hub on loopback, with the
 * hub's outgoing hooks captured into lists. Before each test a hub starts, bosun is added, and
 * bosun and master get a password. Net then joins through an invite and waits until it is online.
 * After each test Net leaves and the hub closes, so tests share no connection. The screen helpers
 * take Compose state holders, which each test reads afterwards.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.HubState
import com.dalrerio.mail.core.net.NetMail
import com.dalrerio.mail.core.net.OutsideMail
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** The ship network as the NETWORK and CONSOLE_CLIENT screens drive it: this PC is a member
 *  (Net) of a real hub on loopback, the Master's side is that hub. */
class NetDeskTest {
    companion object {
        // AppData keeps its files under user.home; the tests get a folder of their own.
        init { System.setProperty("user.home", Files.createTempDirectory("net-desk").toString()) }
        /**
         * The only admin code the hub accepts, through the adminCode check passed to it.
         */
        const val CODE = "246810"
        const val PW = "a-long-password"
    }

    /**
     * Copy-on-write lists, because the hub's callbacks add to them off the test thread while the
     * test reads them.
     */
    private val sent = CopyOnWriteArrayList<OutsideMail>()
    private val toMaster = CopyOnWriteArrayList<NetMail>()
    private lateinit var hub: Hub

    @BeforeEach
    fun start() {
        hub = Hub(HubState("ship.com"), DeviceIdentity.create("Master PC"), {},
            toMaster = { toMaster.add(it) }, sendOutside = { sent.add(it) }, adminCode = { it == CODE })
        // Port 0 lets the system pick a free port.
        hub.start(0, InetAddress.getLoopbackAddress())
        hub.addMember("bosun", "Bosun")
        hub.setPassword("bosun", PW)
        hub.setPassword("master", PW)
        Net.join(hub.invite("bosun", InetAddress.getLoopbackAddress().hostAddress), PW)
        // The join completes in the background, so setup waits for both the online state and a
        // known identity.
        eventually { Net.member?.isOnline == true && Net.me.value != null }
    }

    @AfterEach
    fun stop() { Net.leave(); hub.close() }

    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // check throws IllegalStateException once 15 s have passed, failing the test with "timed
        // out". Otherwise it polls every 50 ms.
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    @Test
    fun `joined by invite, network mail goes to the Master and comes back`() {
        // After joining, the address is the login id at the hub's domain.
        assertEquals("bosun@ship.com", Net.address)
        Net.send(to = "master", subject = "Stores", body = "List attached")
        eventually { toMaster.any { it.body == "List attached" } }
        hub.sendAsMaster("bosun", "Re: Stores", "Thanks")
        eventually { Net.messages.value.any { it.incoming && it.mail.body == "Thanks" } }
        val out = Net.messages.value.first { !it.incoming && it.mail.body == "List attached" }
        val row = netSummary(out, Net.address)
        assertEquals("net:out:" + out.mail.id, row.folder)
        assertEquals(Net.ACCOUNT_ID, row.accountId)
        assertEquals(listOf("master@ship.com"), row.recipients)
    }

    @Test
    fun `a mail the hub refuses is marked on our own copy`() {
        // nobody is not a member, so the hub refuses the mail, and the sender's own copy gets a
        // note starting "Not delivered".
        Net.send(to = "nobody", subject = "Lost", body = "x")
        eventually { Net.messages.value.any { !it.incoming && it.note.startsWith("Not delivered") } }
    }

    @Test
    fun `outside mail is held, approved by the Master and sent from the ship's mailbox`() {
        // The outside mail waits at the hub until it is approved. approveAndReport then sends it
        // through sendOutside, which here only records it in sent.
        val m = Net.askOutside("agent@port.example", "", "ETA", "Arriving Monday")
        eventually { hub.waitingOutside().any { it.mail.id == m.id } }
        val message = mutableStateOf<String?>(null)
        runBlocking { approveAndReport(hub.waitingOutside().single(), hub, message) }
        assertEquals("Sent: ETA", message.value)
        assertEquals(listOf("agent@port.example"), sent.map { it.to })
        // The sent state comes back to the member asynchronously, hence the wait.
        eventually { Net.outsideStates.value[m.id]?.first == "sent" }
    }

    @Test
    fun `a failed outside mail is retried from the approvals tab`() {
        // A second hub that is never started, whose sendOutside always throws, so the approval
        // ends as failed.
        val failing = Hub(HubState("ship.com"), DeviceIdentity.create("Other"), {}, sendOutside = { error("SMTP down") })
        failing.addMember("cook", "Cook")
        failing.outside("cook", OutsideMail("o1", "cook", "x@y.example", subject = "S", body = "B"))
        val p = failing.approve("o1")
        assertEquals("failed", p.state)
        val message = mutableStateOf<String?>(null)
        // The retry fails the same way, and the message reports "Still not sent".
        runBlocking { sendPendingAndReport(failing, p, message) }
        assertTrue(message.value!!.startsWith("Still not sent: "), message.value)
    }

    @Test
    fun `sign in as another ID, a wrong password refused, then sign out`() {
        hub.addMember("chief", "Chief Engineer"); hub.setPassword("chief", PW)
        val id = mutableStateOf("chief"); val pw = mutableStateOf("wrong-password")
        val problem = mutableStateOf<String?>(null); val busy = mutableStateOf(true); val open = mutableStateOf(true)
        // A wrong password sets problem, leaves no roaming identity and keeps the typed id for
        // another try.
        runBlocking { finishSignInAsCard(id, pw, problem, busy, open) }
        assertTrue(problem.value != null && Net.roamingAs.value == null)
        assertEquals("chief", id.value)
        pw.value = PW
        // With the right password the member roams as chief, and Net's address follows.
        runBlocking { finishSignInAsCard(id, pw, problem, busy, open) }
        assertNull(problem.value)
        assertEquals("chief", Net.roamingAs.value)
        assertEquals("chief@ship.com", Net.address)
        // Signing out returns to the joined identity, bosun.
        runBlocking { signOutRoamingInBackground() }
        assertNull(Net.roamingAs.value)
        assertEquals("bosun@ship.com", Net.address)
    }

    @Test
    fun `handover notes reach the hub as a pack`() {
        Net.send(to = "master", subject = "Log", body = "Noon 12")
        // Waits until canHandOver reports true after a mail has been sent.
        eventually { Net.canHandOver() }
        val notes = mutableStateOf("Spares in store 3")
        val busy = mutableStateOf(true); val result = mutableStateOf<String?>(null)
        val panel = mutableStateOf(true); val problem = mutableStateOf<String?>(null)
        // On success no problem is set, the notes field is cleared and the hub holds one pack,
        // from bosun.
        runBlocking { sendHandoverNotes(notes, busy, result, panel, problem) }
        assertNull(problem.value)
        assertEquals("", notes.value)
        assertEquals(listOf("bosun"), hub.packs().map { it.loginId })
    }

    @Test
    fun `a sign-in reset is asked, approved by the Master, then used`() {
        // The first ask is not yet approved and shows in the hub's queue. After the Master
        // approves, asking again returns approved and the queue is empty.
        assertEquals(false, Net.askReset().approved)
        assertEquals(listOf("bosun"), hub.resetRequests().map { it.loginId })
        hub.approveReset("bosun", "master")
        assertTrue(Net.askReset().approved)
        assertTrue(hub.resetRequests().isEmpty())
    }

    @Test
    fun `remote admin with the admin code, a wrong code refused and locked after five`() {
        // The remote admin requests below are made while signed in as master.
        Net.signInAs("master", PW)
        val view = runBlocking { fetchAdminView() }.getOrThrow()
        assertTrue(view.members.any { it.loginId == "bosun" })
        val code = mutableStateOf(CODE); val busy = mutableStateOf(true); val done = mutableStateOf("")
        val ask = mutableStateOf<Triple<String, String, Map<String, String>>?>(Triple("Add", "create", mapOf("loginId" to "cook")))
        val tick = mutableStateOf(0); val why = mutableStateOf<String?>(null)
        fun run(op: String, args: Map<String, String>) = runBlocking { runRemoteAdminRequest(op, args, code, busy, done, ask, tick, why) }
        // A good code runs the operation: done reports it, tick goes to 1 and the pending ask is
        // cleared.
        run("create", mapOf("loginId" to "cook", "name" to "Cook"))
        assertEquals("cook created.", done.value)
        assertEquals(1, tick.value)
        assertNull(ask.value)
        assertTrue(hub.state.members.any { it.loginId == "cook" })
        code.value = "000000"
        // Five runs with a wrong code lock remote admin.
        repeat(5) { run("stop", mapOf("loginId" to "cook")) }
        assertTrue(why.value!!.contains("locked"), why.value)
        code.value = CODE
        // Even the right code is refused now. cook stays active and tick stays at 1, so the locked
        // request changed nothing.
        run("stop", mapOf("loginId" to "cook"))
        assertTrue(why.value!!.startsWith("Admin changes from other devices are locked"), why.value)
        assertTrue(hub.state.members.first { it.loginId == "cook" }.active)
        assertEquals(1, tick.value)
    }
}
