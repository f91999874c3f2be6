/*
 * Tests member networking beyond the basic lab. It covers a link simulator between members and the
 * hub that can drop, black out or slow traffic, and a bridge for tablets speaking an encrypted
 * framed protocol. It also covers update files handed out by the hub in parts, the setup-code
 * handoff of accounts to a tablet, and the generated demo worlds. Most tests start a NetworkLab or
 * a Hub on loopback and wait on conditions by polling. Sockets and servers are closed in use
 * blocks or finally clauses, so a failed assertion leaves no port open. The private Tablet class
 * plays the client side of the bridge protocol by hand.
 */
package com.dalrerio.mail.testlab

import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.HubState
import com.dalrerio.mail.core.net.LegacyBridge
import com.dalrerio.mail.core.net.MemberClient
import com.dalrerio.mail.core.net.MemberState
import com.dalrerio.mail.core.net.GroupInfo
import com.dalrerio.mail.core.net.MemberInfo
import com.dalrerio.mail.core.net.TabletSetup
import com.dalrerio.mail.core.update.SharedUpdate
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The member link through the link simulator, the tablet bridge, update sharing and the demo worlds. */
class NetworkMoreTest {

    @Test
    fun `a dropped link comes back by itself`() {
        NetworkLab(link = LinkProfile.LAN).use { lab ->
            val ann = lab.join("ann", "Ann")
            val link = lab.link!!
            // connections counts links opened through the simulator, so one drop should show as
            // exactly one reconnect.
            val before = link.connections.get()
            link.drop()
            ann.awaitOffline()
            ann.awaitOnline()
            assertEquals(before + 1, link.connections.get())
            ann.send("master", "Back", "after the drop")
            lab.eventually("master has it") { lab.toMaster.any { it.body == "after the drop" } }
        }
    }

    @Test
    fun `mail written in a blackout waits in the outbox and goes once the link is back`() {
        NetworkLab(link = LinkProfile.LAN).use { lab ->
            val ann = lab.join("ann", "Ann")
            val bob = lab.join("bob", "Bob")
            val link = lab.link!!
            link.blackout()
            ann.awaitOffline()
            // send returns at once, and during the blackout the mail sits as the only outbox
            // entry.
            val sent = ann.send("bob", "Held", "through the blackout")
            assertEquals(listOf(sent.id), ann.client.state.outbox.map { it.mail?.id })
            // First wait until the simulator holds no open connection, then sleep briefly so that
            // a late delivery would have time to show before asserting none arrived.
            lab.eventually("no link open") { link.liveConnections == 0 }
            Thread.sleep(300)
            assertFalse(bob.has("through the blackout"))
            link.restore()
            // The 30 s timeouts leave room for the client to reconnect after the link is restored.
            lab.eventually("bob has it", 30_000) { bob.has("through the blackout") }
            lab.eventually("accepted", 30_000) { sent.id in ann.accepted }
            assertTrue(ann.client.state.outbox.isEmpty())
            // Exactly one copy arrives, so sending from the outbox after the reconnect does not
            // duplicate the mail.
            assertEquals(1, bob.count("through the blackout"))
        }
    }

    @Test
    fun `the link profiles set the delay mail takes`() {
        NetworkLab(link = LinkProfile.LAN).use { lab ->
            val ann = lab.join("ann", "Ann")
            val bob = lab.join("bob", "Bob")
            val link = lab.link!!
            // Switches the profile, then measures the milliseconds from send until the recipient
            // holds the body.
            fun deliveryMs(profile: LinkProfile, body: String): Long {
                link.profile = profile
                val t0 = System.nanoTime()
                ann.send("bob", "Timed", body)
                lab.eventually("bob has $body", 30_000) { bob.has(body) }
                return (System.nanoTime() - t0) / 1_000_000
            }
            // Zeroes the byte counters so the final check sees only traffic from these three
            // sends.
            link.resetCounters()
            val lan = deliveryMs(LinkProfile.LAN, "lan")
            val vsat = deliveryMs(LinkProfile.VSAT, "vsat")
            val hotspot = deliveryMs(LinkProfile.HOTSPOT, "hotspot")
            // One way up and one way down, each paying the profile's delay.
            assertTrue(vsat >= 2 * LinkProfile.VSAT.oneWayDelayMs, "VSAT took $vsat ms")
            assertTrue(hotspot >= 2 * LinkProfile.HOTSPOT.oneWayDelayMs, "hotspot took $hotspot ms")
            // LAN has no fixed bound and only has to be faster than VSAT.
            assertTrue(lan < vsat, "LAN $lan ms, VSAT $vsat ms")
            assertTrue(link.up.get() > 0 && link.down.get() > 0)
        }
    }

    @Test
    fun `a lowered delay keeps the relayed bytes in order and the stream still ends`() {
        // A server on a free loopback port stands in for the far end, and the simulator relays to
        // it under a custom profile named slow.
        java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { target ->
            LinkSimulator(target.inetAddress.hostAddress, target.localPort, LinkProfile("slow", 0, 300)).use { link ->
                Socket(InetAddress.getLoopbackAddress(), link.port).use { device ->
                    target.accept().use { far ->
                        far.soTimeout = 5_000
                        device.getOutputStream().write("first ".toByteArray())
                        // Long enough for the first bytes to be read under the slow profile.
                        Thread.sleep(100)
                        // Lowering the delay while the first bytes are in flight must not let
                        // "second" overtake them. Shutting the output must still reach the far
                        // side as end of stream; otherwise readBytes would fail on the 5 s read
                        // timeout.
                        link.profile = LinkProfile.LAN
                        device.getOutputStream().write("second".toByteArray())
                        device.shutdownOutput()
                        assertEquals("first second", String(far.getInputStream().readBytes()))
                    }
                }
            }
        }
    }

    @Test
    fun `a tablet pairs with the code and mails both ways across the bridge`() {
        NetworkLab().use { lab ->
            val bob = lab.join("bob", "Bob")
            // The tablet's login must exist on the hub before the bridge can arm a pairing code
            // for it.
            lab.hub.addMember("tab", "Tablet user")
            val bridge = LegacyBridge(lab.hub)
            // Port 0 lets the system pick a free port, which is then read back through
            // bridge.port.
            bridge.start(0)
            try {
                val code = bridge.arm("tab")
                Tablet(bridge.port).use { t ->
                    t.send("PAIR_REQUEST", buildJsonObject { put("code", if (code == "100000") "100001" else "100000") })
                    assertEquals("PAIR_DENIED", t.receive().first)
                    t.send("PAIR_REQUEST", buildJsonObject { put("code", code); put("name", "Deck tablet") })
                    // On success the bridge sends PAIR_OK with a 32-character token, then STATE,
                    // then the DIRECTORY of members, in that order.
                    val (ok, paired) = t.receive()
                    assertEquals("PAIR_OK", ok)
                    assertTrue(paired["token"]!!.jsonPrimitive.content.length == 32)
                    assertEquals("STATE", t.receive().first)
                    val (dir, members) = t.receive()
                    assertEquals("DIRECTORY", dir)
                    assertTrue(members["members"]!!.jsonArray.any { it.jsonObject["login"]!!.jsonPrimitive.content == "bob" })
                    // The hub now records the tablet as a legacy device under its login.
                    assertEquals(listOf("tab"), lab.hub.state.legacy.map { it.loginId })

                    bob.send("tab", "Down", "to the tablet")
                    val (deliver, msg) = t.receive()
                    assertEquals("DM_DELIVER", deliver)
                    assertEquals("to the tablet", msg["msg"]!!.jsonObject["body"]!!.jsonPrimitive.content)

                    // Mail from the tablet reaches the member with the tablet's login as the
                    // sender.
                    t.send("DM", buildJsonObject { put("toLogin", "bob"); put("subject", "Up"); put("body", "from the tablet") })
                    lab.eventually("bob has the tablet's mail") { bob.mail.any { it.body == "from the tablet" && it.from == "tab" } }
                }
            } finally {
                bridge.close()
            }
        }
    }

    @Test
    fun `three wrong codes spend the pairing code and a revoked ID's tablet is turned away`() {
        NetworkLab().use { lab ->
            lab.hub.addMember("tab", "Tablet user")
            val bridge = LegacyBridge(lab.hub)
            bridge.start(0)
            try {
                val code = bridge.arm("tab")
                val wrong = if (code == "100000") "100001" else "100000"
                Tablet(bridge.port).use { t ->
                    repeat(3) {
                        t.send("PAIR_REQUEST", buildJsonObject { put("code", wrong) })
                        assertEquals("Wrong pairing code", t.receive().second["reason"]!!.jsonPrimitive.content)
                    }
                }
                Tablet(bridge.port).use { t ->
                    t.send("PAIR_REQUEST", buildJsonObject { put("code", code) })
                    val (kind, p) = t.receive()
                    assertEquals("PAIR_DENIED", kind)
                    assertTrue("isn't accepting" in p["reason"]!!.jsonPrimitive.content)
                }
                // Arming again gives a fresh code, and the pairing reply's deviceId and token are
                // kept for the later HELLOs.
                val again = bridge.arm("tab")
                val paired = Tablet(bridge.port).use { t ->
                    t.send("PAIR_REQUEST", buildJsonObject { put("code", again) })
                    t.receive().second
                }
                // Each HELLO opens a new connection with the stored deviceId and token; STATE
                // means accepted and PAIR_DENIED means refused.
                fun hello(): String = Tablet(bridge.port).use { t ->
                    t.send("HELLO", buildJsonObject {
                        put("deviceId", paired["deviceId"]!!.jsonPrimitive.content)
                        put("token", paired["token"]!!.jsonPrimitive.content)
                    })
                    t.receive().first
                }
                assertEquals("STATE", hello())
                // Revoking the login makes the same credentials fail.
                lab.hub.revoke("tab")
                assertEquals("PAIR_DENIED", hello())
            } finally {
                bridge.close()
            }
        }
    }

    @Test
    fun `the hub offers its update files on the LAN and hands them out in parts`() {
        val dir = Files.createTempDirectory("eagle-updates").toFile()
        // 3000 bytes of a repeating pattern, so a part placed at the wrong offset would change the
        // joined result.
        val file = File(dir, "eaglemail-2.0.msi").apply { writeBytes(ByteArray(3000) { (it % 251).toByte() }) }
        // The offer carries the file name, kind, version, the lowercase hex SHA-256 of the content
        // and the length.
        val offer = SharedUpdate(file.name, SharedUpdate.INSTALLER, "2.0",
            MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }, file.length())
        // The hub reads this list through a lambda, so entries added later show up once
        // pushUpdates sends the list again.
        val shared = CopyOnWriteArrayList<Pair<SharedUpdate, File>>()
        val loopback = InetAddress.getLoopbackAddress()
        val hubId = DeviceIdentity.create("Master PC")
        val hub = Hub(HubState("demostar"), hubId, {}, shared = { shared.toList() }).also { it.start(0, loopback) }
        val lists = CopyOnWriteArrayList<List<SharedUpdate>>()
        val parts = CopyOnWriteArrayList<Triple<Long, Long, String>>()
        val online = java.util.concurrent.atomic.AtomicBoolean()
        // The listener only collects welcome, update lists and parts into thread-safe lists, which
        // the test thread then polls.
        val client = MemberClient(MemberState(), DeviceIdentity.create("Crew PC"), {}, object : MemberClient.Listener {
            override fun onWelcome(me: MemberInfo, members: List<MemberInfo>, groups: List<GroupInfo>) { online.set(true) }
            override fun onUpdateList(files: List<SharedUpdate>) { lists.add(files) }
            override fun onUpdatePart(name: String, offset: Long, total: Long, data: String) { parts.add(Triple(offset, total, data)) }
        })
        // Polls every 25 ms for up to 15 s and throws an AssertionError naming the condition on
        // timeout.
        fun eventually(what: String, check: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 15_000
            while (!check()) { if (System.currentTimeMillis() > deadline) throw AssertionError(what); Thread.sleep(25) }
        }
        try {
            hub.addMember("ann", "Ann")
            client.pair(hub.invite("ann", loopback.hostAddress))
            eventually("online") { online.get() && client.isOnline }
            assertTrue(client.hubSharesUpdates)
            eventually("first list") { lists.isNotEmpty() }
            // The first list arrives before anything is shared, so it is empty.
            assertTrue(lists.first().isEmpty())
            shared.add(offer to file)
            hub.pushUpdates()
            eventually("offer") { lists.lastOrNull() == listOf(offer) }
            // Two 2000-byte requests from offsets 0 and 2000 cover the 3000-byte file. The parts
            // may arrive in either order, so they are sorted by offset before their Base64 data is
            // decoded and joined.
            assertTrue(client.askUpdate(file.name, 0, 2000))
            assertTrue(client.askUpdate(file.name, 2000, 2000))
            eventually("two parts") { parts.size == 2 }
            val got = parts.sortedBy { it.first }.flatMap { Base64.getDecoder().decode(it.third).toList() }.toByteArray()
            // Each part reports the file's full length of 3000 as its total.
            assertEquals(listOf(3000L, 3000L), parts.map { it.second })
            assertTrue(got.contentEquals(file.readBytes()))
            // A name reaching outside the shared files is still sent as a request, but the answer
            // is a part whose total is 0.
            assertTrue(client.askUpdate("../secret", 0, 10))
            eventually("refused name") { parts.size == 3 }
            assertEquals(0L, parts.last().second)
        } finally {
            client.close()
            hub.close()
            dir.deleteRecursively()
        }
    }

    @Test
    fun `a tablet takes the accounts with the setup code and a wrong code is refused`() {
        // serve runs on another thread and reports its listening port through a future. port.get()
        // blocks until the server is up.
        val code = TabletSetup.newCode()
        val bundle = TabletSetup.Bundle("Office PC", listOf(TabletSetup.AccountItem("ann@lab.example", "Ann", "OTHER",
            "127.0.0.1", 993, "SSL", "127.0.0.1", 465, "SSL", "pw")))
        val port = java.util.concurrent.CompletableFuture<Int>()
        val served = java.util.concurrent.CompletableFuture.supplyAsync {
            TabletSetup.serve(code, { bundle }, onListening = { port.complete(it) })
        }
        // The ticket round-trips through its text form. A copy carrying a newly made code is
        // refused with the message shown.
        val ticket = TabletSetup.parse(TabletSetup.Ticket("127.0.0.1", port.get(), code).text)!!
        val wrong = ticket.copy(code = TabletSetup.newCode())
        assertEquals("The PC didn't accept the code. Check it, or make a new one on the PC.",
            runCatching { TabletSetup.fetch(wrong) }.exceptionOrNull()?.message)
        // The ticket is also rebuilt from host:port plus its typed form; fetching with it returns
        // the served accounts, after which serve reports true.
        assertEquals(bundle.accounts, TabletSetup.fetch(TabletSetup.parse("127.0.0.1:${port.get()} ${ticket.typed}")!!).accounts)
        assertTrue(served.get())
    }

    @Test
    fun `every demo world builds with its admin, department heads and valid vessels`() {
        val worlds = DemoWorlds.all()
        // One world is expected for each DemoProfile entry.
        assertEquals(DemoProfile.entries.size, worlds.size)
        for (w in worlds) {
            val everyone = w.people + w.vessels.flatMap { it.crew }
            assertTrue(everyone.isNotEmpty(), w.organisation)
            assertTrue(w.mainAdmin.mainAdmin)
            w.departments.forEach { d -> assertEquals(d.code, w.headOf(d.code).department) }
            // Addresses are unique across people and every vessel crew.
            assertEquals(everyone.size, everyone.map { it.address }.toSet().size, w.organisation)
            // Each vessel has a valid IMO number, and its first crew member is the Master.
            assertTrue(w.vessels.all { v -> Imo.isValid(v.imo) && v.crew.first().role == "Master" })
            // Every address, contacts included, uses a domain containing "example" or a bare host
            // with no dot.
            assertTrue((everyone + w.contacts).all { it.address.substringAfter('@').let { d -> "example" in d || '.' !in d } })
        }
        val ships = DemoWorlds.of(DemoProfile.SHIP_MANAGEMENT)
        assertEquals(3, ships.vessels.size)
        assertEquals("director@dsm.example.com", ships.mainAdmin.address)
        assertEquals("master@dst", DemoWorlds.of(DemoProfile.VESSEL).mainAdmin.address)
    }

    /** A v0.22 tablet: the ECDH handshake, then AES-GCM frames of {"t", "p"}. */
    private class Tablet(port: Int) : AutoCloseable {
        /**
         * Connects to the bridge on loopback with a 15 s read timeout, so a missing reply fails
         * the test instead of hanging.
         */
        private val socket = Socket(InetAddress.getLoopbackAddress(), port).apply { soTimeout = 15_000 }
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val out = DataOutputStream(socket.getOutputStream().buffered())
        private val random = SecureRandom()
        /**
         * The AES key is set once in init and encrypts every frame after the handshake.
         */
        private val key: SecretKeySpec

        /**
         * The order is fixed. The first frame is the bridge's EC public key in X.509 encoding, the
         * tablet answers with its own 256-bit EC public key, and the AES key is the SHA-256 of the
         * ECDH shared secret.
         */
        init {
            val theirs = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(frame()))
            val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            raw(kp.public.encoded)
            val shared = KeyAgreement.getInstance("ECDH").apply { init(kp.private); doPhase(theirs, true) }.generateSecret()
            key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(shared), "AES")
        }

        /**
         * A frame is a 4-byte big-endian length followed by that many bytes, and readFully blocks
         * until the whole frame is in.
         */
        private fun frame(): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }
        /**
         * Flushes after each frame because the output stream is buffered.
         */
        private fun raw(b: ByteArray) { out.writeInt(b.size); out.write(b); out.flush() }

        /**
         * Each message gets a fresh random 12-byte IV, sent in front of the ciphertext, with a
         * 128-bit GCM tag. The plaintext is the JSON object {"t": type, "p": payload}.
         */
        fun send(type: String, payload: JsonObject) {
            val iv = ByteArray(12).also(random::nextBytes)
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }
            raw(iv + c.doFinal(buildJsonObject { put("t", type); put("p", payload) }.toString().toByteArray()))
        }

        fun receive(): Pair<String, JsonObject> {
            val f = frame()
            // The first 12 bytes of the frame are the IV. doFinal checks the tag over the rest and
            // throws if the frame was altered.
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, f, 0, 12)) }
            val msg = Json.parseToJsonElement(c.doFinal(f, 12, f.size - 12).toString(Charsets.UTF_8)).jsonObject
            // A missing or non-object payload becomes an empty object, so callers can always index
            // it.
            return msg["t"]!!.jsonPrimitive.content to (msg["p"] as? JsonObject ?: JsonObject(emptyMap()))
        }

        override fun close() = socket.close()
    }
}
