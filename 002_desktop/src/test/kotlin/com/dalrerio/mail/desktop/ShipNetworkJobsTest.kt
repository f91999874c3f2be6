/*
 * Before each test it starts a real Hub on loopback with a bosun member and passwords for bosun
 * and master; after each test, Net leaves and the hub is closed. Net is the program's member side,
 * shared by every test, and it joins through invites the hub issues. The hub and the member run on
 * their own threads, so the eventually helper polls for up to 15 seconds until an expected state
 * shows up. The outsideFails flag lets a test make the hub's outside sending throw. The cases
 * cover a refused password, returned and retried outside mail, presence, reset approval, remote
 * admin actions, compose to a network ID, and hub groups planned from departments.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.GroupInfo
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.HubState
import com.dalrerio.mail.core.net.MemberClient
import com.dalrerio.mail.core.net.MemberState
import com.dalrerio.mail.core.org.NetworkLink
import com.dalrerio.mail.core.org.OrgState
import com.dalrerio.mail.core.org.Organisation
import com.dalrerio.mail.core.org.Person
import com.dalrerio.mail.core.people.Contact
import com.dalrerio.mail.core.plan.Profile
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.nio.file.Files

/** The ship network's jobs as the network page, its Groups tab, the console and compose drive them:
 *  this PC (Net) is bosun on a real hub on loopback, the Master's side is that hub. */
class ShipNetworkJobsTest {
    companion object {
        /**
         * user.home is moved to a temp folder in the companion's init, before the tests run, so
         * the program's data lands there.
         */
        init { System.setProperty("user.home", Files.createTempDirectory("net-follow").toString()) }
        /**
         * CODE is the only admin code the hub accepts; PW is the password for both bosun and
         * master.
         */
        const val CODE = "246810"
        const val PW = "a-long-password"
    }

    private val host = InetAddress.getLoopbackAddress().hostAddress
    /**
     * Volatile because the hub calls sendOutside on its own thread, and it must see the flag as
     * the test sets it.
     */
    @Volatile private var outsideFails = false
    private lateinit var hub: Hub

    @BeforeEach
    fun start() {
        // sendOutside throws "SMTP down" while outsideFails is set; adminCode accepts only CODE.
        hub = Hub(HubState("ship.com"), DeviceIdentity.create("Master PC"), {},
            sendOutside = { check(!outsideFails) { "SMTP down" } }, adminCode = { it == CODE })
        // Port 0 lets the system pick a free port, and the invite carries whatever port was
        // chosen.
        hub.start(0, InetAddress.getLoopbackAddress())
        hub.addMember("bosun", "Bosun")
        hub.setPassword("bosun", PW)
        hub.setPassword("master", PW)
    }

    /**
     * Net is shared by all tests, so it leaves before the hub closes and the next test starts
     * without a member.
     */
    @AfterEach
    fun stop() { Net.leave(); hub.close() }

    /**
     * Polls every 50 ms; check throws IllegalStateException "timed out" once 15 s have passed.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    private fun join() {
        Net.join(hub.invite("bosun", host), PW)
        // Waits until the member is online and its own entry is known, since the tests after join
        // rely on both.
        eventually { Net.member?.isOnline == true && Net.me.value != null }
    }

    @Test
    fun `after a wrong password the join waits for the right one's answer`() {
        val invite = hub.invite("bosun", host)
        Net.join(invite, "wrong-password")
        // A wrong password leaves Net asking for a password, with a NET-006 status.
        eventually { Net.needsPassword.value != null }
        assertTrue(Net.status.value.startsWith("NET-006"), Net.status.value)
        Net.join(invite, PW)
        // What the sign-in screen ends its wait on: nothing may be left of the first refusal.
        assertNull(Net.needsPassword.value ?: Net.status.value.takeIf { it.startsWith("NET-") })
        eventually { Net.member?.isOnline == true }
    }

    @Test
    fun `the sender sees an outside mail returned with the note, and retries one that failed`() {
        join()
        val returned = Net.askOutside("agent@port.example", "", "Spare parts", "Please quote")
        eventually { hub.waitingOutside().any { it.mail.id == returned.id } }
        // A blank note is refused with this message, and the mail stays waiting.
        assertEquals("Write a note for the sender", runCatching { hub.returnToSender(returned.id, " ") }.exceptionOrNull()?.message)
        hub.returnToSender(returned.id, "Use the approved supplier")
        eventually { Net.asked.value.any { it.mail.id == returned.id && it.state == "returned" && it.note == "Use the approved supplier" } }

        outsideFails = true
        val failed = Net.askOutside("agent@port.example", "", "Crane", "Certificate renewed")
        eventually { hub.waitingOutside().any { it.mail.id == failed.id } }
        // Approving while sending throws leaves the mail in the failed state on the sender's side.
        hub.approve(failed.id)
        eventually { Net.asked.value.any { it.mail.id == failed.id && it.state == "failed" } }
        outsideFails = false
        // retryOutside returns true once it has sent the mail again; the state then turns to sent.
        assertTrue(Net.retryOutside(failed.id))
        eventually { Net.asked.value.any { it.mail.id == failed.id && it.state == "sent" } }
    }

    @Test
    fun `presence set on this PC reaches the directory`() {
        join()
        Net.setPresence("Away")
        // The first element of the directory pair holds the people with their presence.
        eventually { Net.directory.value.first.any { it.loginId == "bosun" && it.presence == "Away" } }
    }

    @Test
    fun `an approved reset clears this PC's sign-in and brings the sign-in setup back`() {
        join()
        assertTrue(Security.login.isSetUp)
        val asking = mutableStateOf(true); val note = mutableStateOf<String?>(null); var reset = 0
        // The first call only asks: the note carries SEC-006 and the reset callback is not run.
        runBlocking { askResetAndApply(asking, { reset++ }, note) }
        assertEquals("SEC-006: The Master has been asked. Try again once it is approved.", note.value)
        assertEquals(0, reset)
        // The master approves bosun's reset; only after that does the same call apply it.
        hub.approveReset("bosun", "master")
        runBlocking { askResetAndApply(asking, { reset++ }, note) }
        assertEquals(1, reset)
        // After the reset, asking is cleared and this PC's sign-in is no longer set up.
        assertFalse(asking.value)
        assertFalse(Security.login.isSetUp)
    }

    @Test
    fun `the console unpairs a PC by its short form, returns with a note and deletes only a typed ID`() {
        join()
        hub.addMember("cook", "Cook")
        val cookPc = DeviceIdentity.create("Cook PC")
        // A second member client with its own identity is paired, so cook has a device the console
        // can revoke.
        val cook = MemberClient(MemberState(), cookPc, {}, object : MemberClient.Listener {})
        cook.pair(hub.invite("cook", host))
        eventually { hub.state.members.first { it.loginId == "cook" }.devices.isNotEmpty() }
        val waiting = Net.askOutside("agent@port.example", "", "Stores", "List")
        eventually { hub.waitingOutside().any { it.mail.id == waiting.id } }
        // Net signs in as master, so the admin requests below go out with master rights.
        Net.signInAs("master", PW)
        val code = mutableStateOf(CODE); val busy = mutableStateOf(true); val done = mutableStateOf("")
        val ask = mutableStateOf<Triple<String, String, Map<String, String>>?>(null)
        val tick = mutableStateOf(0); val why = mutableStateOf<String?>(null)
        // why is cleared before each request, so it reflects only the request just run.
        fun run(op: String, args: Map<String, String>) = runBlocking { why.value = null; runRemoteAdminRequest(op, args, code, busy, done, ask, tick, why) }

        // The device is named by the short form of its fingerprint.
        run("revoke-device", mapOf("loginId" to "cook", "device" to DeviceIdentity.shortForm(cookPc.fingerprint)))
        assertEquals("Device unpaired from cook.", done.value)
        assertTrue(hub.state.members.first { it.loginId == "cook" }.devices.isEmpty())
        run("return", mapOf("id" to waiting.id, "note" to "Not this week"))
        assertEquals("returned", hub.state.outside.first { it.mail.id == waiting.id }.state)
        // With an empty confirm the delete is refused; only typing the login ID deletes the
        // member.
        run("delete", mapOf("loginId" to "cook", "confirm" to ""))
        assertEquals("Type cook to confirm", why.value)
        run("delete", mapOf("loginId" to "cook", "confirm" to "cook"))
        assertNull(why.value)
        assertTrue(hub.state.members.none { it.loginId == "cook" })
        cook.close()
    }

    @Test
    fun `network mail to a crew ID raises no look-alike of the ship's mail domain`() {
        // Sets the program up if needed, so compose has an organisation to check the recipient
        // against.
        if (!AppData.isSetUp()) AppData.setup.create(Profile.SHIP_MANAGEMENT, "setup", mapOf("name" to "Acme Shipping", "short" to "ACM",
            "country" to "India", "address" to "1 Quay Road", "adminEmail" to "boss@acme.example"))
        join()
        // A saved contact on a mail domain gives the outgoing check an address to compare against.
        Organiser.people.save(Contact(name = "Office", emails = listOf("office@ship.example")))
        val to = mutableStateOf("master"); val check = mutableStateOf<List<OutgoingCheck.Concern>?>(null)
        var flown = false
        runBlocking {
            // The long list of states mirrors the compose screen; the callback that sets flown is
            // how the test sees the mail go out.
            composeScreenSend(
                null, null, "d-net", { flown = true }, to, mutableStateOf(null), FocusRequester(), mutableStateOf("Noon report"),
                mutableStateOf(false), mutableStateOf(false), mutableStateOf(null), mutableStateOf(true), "", Profile.SHIP_MANAGEMENT, false, 0L,
                mutableStateOf(""), mutableStateOf(""), mutableStateOf("Position logged."), mutableStateOf(false),
                mutableStateOf<List<OutgoingAttachment>>(emptyList()), check, mutableStateOf(false), mutableStateOf<AckLevel?>(null),
                mutableStateOf(false), mutableStateOf(false), mutableStateOf("3"), mutableStateOf(false), mutableStateOf(false),
                mutableStateOf(MailHeaders.Importance.NORMAL), mutableStateOf(""), mutableStateOf<Account?>(null), mutableStateOf(false),
                mutableStateOf<String?>(null), null,
            )
        }
        // The outgoing check raised no concerns for the network ID, so check stays null.
        assertNull(check.value)
        assertTrue(flown)
    }

    @Test
    fun `a department's chart becomes a hub group with its head, and who is not on the network is named`() {
        // The organisation is started with a director, and the director then saves the other
        // people.
        val org = Organisation(OrgState()).apply { start(Profile.SHIP_MANAGEMENT, "Dina Director", "dina@acmeshipping.com") }
        val dina = org.byAddress("dina@acmeshipping.com")!!.id
        org.savePerson(dina, Person("", "Hanna Berg", "hanna@acmeshipping.com", "R-OPS-HEAD"))
        org.savePerson(dina, Person("", "Olaf Lind", "olaf@acmeshipping.com", "R-OPS-STAFF"))
        org.savePerson(dina, Person("", "Pia Sund", "pia@elsewhere.example", "R-OPS-STAFF"))
        org.savePerson(dina, Person("", "Tom Tech", "tom@acmeshipping.com", "R-TEC-STAFF"))
        // use closes this hub at the end; it is never started, so no port is opened.
        Hub(HubState("acmeshipping.com"), DeviceIdentity.create("Master PC"), {}).use { h ->
            h.addMember("hanna", "Hanna Berg"); h.addMember("olaf", "Olaf Lind")
            val ids = h.state.members.map { it.loginId }.toSet()
            // As the Groups tab's "Groups from the departments" runs it.
            val missing = org.state.departments.flatMap { d ->
                runCatching { NetworkLink.plan(org, d.id, h.state.network, ids).also { p -> h.setGroup(p.address, p.name, p.members, head = p.head) }.missing }
                    .getOrElse { listOf("${d.name}: ${it.message}") }
            }
            // Only Operations becomes a group, with its head; a person with no hub login does not
            // appear among the members.
            assertEquals(listOf(GroupInfo("ops", "Operations", listOf("hanna", "olaf"), head = "hanna")), h.state.groups)
            // take(2) checks only the first two entries of what is missing.
            assertEquals(listOf("Pia Sund", "Technical: A group needs at least one member"), missing.take(2))
        }
    }
}
