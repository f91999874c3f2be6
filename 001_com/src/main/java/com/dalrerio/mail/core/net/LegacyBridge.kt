/*
 * Runs a TCP listener that speaks the v0.22 encrypted JSON protocol, so older tablets can pair
 * with, sign in to and exchange mail with the Master through Hub. start binds the socket, installs
 * deliver as the Hub's side channel and spawns an accept thread. Each accepted socket gets its own
 * thread running serve, which does an ECDH handshake and then loops receive then handle until the
 * peer drops. Every frame is a 4-byte length followed by bytes; after the handshake a frame is a
 * 12-byte IV plus the AES-GCM ciphertext of {"t": type, "p": payload}. One armed pairing code is
 * shared by all connections: arm sets it, and PAIR_REQUEST handling uses or clears it.
 */
package com.dalrerio.mail.core.net

import com.dalrerio.mail.core.time.Clock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The **compatibility switch**: the Master also answers in the v0.22 programme's encrypted,
 * pairing-code wire protocol, so a v0.22 tablet on the station LAN pairs and mails the Master.
 *
 * Mail a v0.22 device sends *up* lands in the ordinary [Hub.submit] path and appears in the
 * Master's inbox like any other.
 */
class LegacyBridge(
    private val hub: Hub,
    private val clock: Clock = Clock.SYSTEM,
    private val event: (String, Map<String, String>) -> Unit = { _, _ -> },
) : AutoCloseable {

    companion object {
        const val PORT = 7421
        /**
         * Upper bound on a frame's length in bytes; read treats a longer length, or a zero or
         * negative one, as end of stream instead of allocating.
         */
        private const val MAX_FRAME = 6_291_456
        // Alphabet for device tokens and device ids.
        private const val TOKEN = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
    }

    // Non-null from a successful start until close; port and running are derived from it.
    private var server: ServerSocket? = null
    // Holds only connections that finished the handshake; copy-on-write, so deliver and online can
    // iterate while serve threads add and remove entries.
    private val conns = CopyOnWriteArrayList<Conn>()
    private val random = SecureRandom()

    /** The pending pairing code: (code, loginId, expiresAt). One at a time, one hour. */
    @Volatile private var armed: Triple<String, String, Long>? = null
    /** Wrong guesses against the pending pairing code, across all connections. */
    private val armedFailures = AtomicInteger(0)

    // Reports 0 when not started; after start(0) it gives the port the OS picked.
    val port: Int get() = server?.localPort ?: 0
    val running: Boolean get() = server != null
    // A login signed in on two tablets appears once.
    val online: Set<String> get() = conns.mapNotNull { it.login }.toSet()

    fun start(port: Int = PORT) {
        val s = ServerSocket().apply {
            reuseAddress = true
            // A failed bind closes the unbound socket and rethrows before any state is set, so the
            // bridge stays stopped.
            try { bind(InetSocketAddress(port)) } catch (e: Exception) { close(); throw e }
        }
        server = s
        // From here the Hub can push mail down to signed-in v0.22 devices through deliver.
        hub.side = ::deliver
        Thread({
            while (!s.isClosed) {
                // close() shuts the server socket, which makes accept throw SocketException and
                // ends this loop.
                val socket = try { s.accept() } catch (_: SocketException) { break }
                // Daemon threads, so open connections don't keep the JVM alive.
                Thread({ serve(socket) }, "eagle-legacy-conn").apply { isDaemon = true }.start()
            }
        }, "eagle-legacy").apply { isDaemon = true }.start()
        event("v0.22 compatibility switch on", mapOf("port" to "$port"))
    }

    override fun close() {
        // Detached from the Hub before the sockets close, so the Hub stops routing mail here
        // first.
        hub.side = null
        runCatching { server?.close() }
        server = null
        // Closing each socket makes its serve thread's blocking read fail, and that thread's
        // finally removes it from conns; clear handles the rest.
        conns.forEach { it.close() }
        conns.clear()
    }

    /** Arm a pairing code for [loginId]; returns the 6-digit code the staff member types. */
    fun arm(loginId: String): String {
        // Only an active, non-Master member can be armed; otherwise require throws
        // IllegalArgumentException.
        require(hub.state.members.any { it.loginId == loginId && it.active && it.role != Role.MASTER }) {
            "No ID $loginId"
        }
        // nextInt(900_000) yields 0..899_999, so the code is always six digits, 100000..999999.
        val code = (100_000 + random.nextInt(900_000)).toString()
        // A new code resets the shared failure count and replaces any earlier code.
        armedFailures.set(0)
        // Expires one hour (3_600_000 ms) after clock.now().
        armed = Triple(code, loginId, clock.now() + 3_600_000)
        event("v0.22 pairing code made", mapOf("loginId" to loginId))
        return code
    }

    // ── connections ───────────────────────────────────────────────────────────

    private inner class Conn(val socket: Socket) {
        val input: DataInputStream = DataInputStream(socket.getInputStream().buffered())
        /**
         * Both streams are buffered, so raw must flush after every frame.
         */
        val output: DataOutputStream = DataOutputStream(socket.getOutputStream().buffered())
        /**
         * send and receive dereference it with !!, so they work only after serve sets it; before
         * that, send returns false.
         */
        @Volatile var key: SecretKeySpec? = null   // AES–GCM session key, after the handshake
        @Volatile var login: String? = null        // staff login once a device is signed in
        /**
         * Wrong pairing codes on this connection alone; the third closes it.
         */
        var failed = 0

        /**
         * Returns false instead of throwing on any failure, including a missing key or a closed
         * socket.
         */
        fun send(type: String, payload: JsonObject = obj()): Boolean = runCatching {
            val plain = buildJsonObject {
                put("t", type)
                put("p", payload)
            }.toString().toByteArray()
            // A fresh random 12-byte IV for each frame, since GCM must not reuse an IV under one
            // key; receive reads it back from the first 12 bytes.
            val iv = ByteArray(12).also(random::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key!!, GCMParameterSpec(128, iv))
            raw(iv + cipher.doFinal(plain))   // iv || ciphertext || tag
        }.isSuccess

        /**
         * Synchronized on output because deliver and the serve thread can send on one connection
         * at once; without it two frames could interleave.
         */
        fun raw(bytes: ByteArray) = synchronized(output) {
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }

        /**
         * Reads a 4-byte big-endian length, then exactly that many bytes; returns null on a bad
         * length and throws EOFException when the peer closes.
         */
        fun read(): ByteArray? {
            val n = input.readInt()
            if (n <= 0 || n > MAX_FRAME) return null
            return ByteArray(n).also { input.readFully(it) }
        }

        fun receive(): Pair<String, JsonObject>? = runCatching {
            val frame = read() ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // doFinal checks the 128-bit tag; a tampered or wrong-key frame throws, and
            // runCatching turns that into null, which ends the serve loop.
            cipher.init(Cipher.DECRYPT_MODE, key!!, GCMParameterSpec(128, frame, 0, 12))
            val plain = cipher.doFinal(frame, 12, frame.size - 12)
            val msg = Json.parseToJsonElement(plain.toString(Charsets.UTF_8)).jsonObject
            // A missing "t" throws and so yields null; a missing or non-object "p" becomes an
            // empty object.
            msg.getValue("t").jsonPrimitive.content to (msg["p"] as? JsonObject ?: obj())
        }.getOrNull()

        fun close() = runCatching { socket.close() }
    }

    // Missing keys, non-primitive values and JSON null all read as the empty string.
    private fun str(p: JsonObject, k: String) = (p[k] as? JsonPrimitive)?.contentOrNull ?: ""

    private fun serve(socket: Socket) {
        val c = Conn(socket)
        try {
            // 15 minutes with no incoming data makes a blocking read throw SocketTimeoutException,
            // which drops the connection.
            socket.soTimeout = 15 * 60_000
            // Handshake: swap ECDH P-256 public keys, derive the session key (sha256 of the
            // shared secret).
            val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            // The server sends its X.509-encoded public key first, then waits for the peer's.
            c.raw(kp.public.encoded)
            // A bad frame length returns here; finally still closes the socket.
            val theirs = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(c.read() ?: return))
            val shared = KeyAgreement.getInstance("ECDH").apply {
                init(kp.private)
                doPhase(theirs, true)
            }.generateSecret()
            // SHA-256 of the shared secret is 32 bytes, so the session key is AES-256.
            c.key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(shared), "AES")
            // Added only once the key exists, so deliver and online never see a keyless
            // connection.
            conns.add(c)

            Thread({
                Thread.sleep(20_000)
                if (c.login == null) c.close()       // must sign in within 20 s
            }, "eagle-legacy-auth").apply { isDaemon = true }.start()

            while (true) {
                // Any undecryptable or malformed frame ends the session.
                val (t, p) = c.receive() ?: break
                handle(c, t, p)
            }
        } catch (_: Exception) {
            // a dropped tablet is routine, never a crash
        } finally {
            conns.remove(c)
            c.close()
        }
    }

    private fun handle(c: Conn, t: String, p: JsonObject) {
        // Unknown message types are ignored without a reply.
        when (t) {
            "PING" -> c.send("PONG")

            "HELLO" -> {
                // Only SHA-256 hashes of tokens are stored, so the presented token is hashed, and
                // both device id and hash must match.
                val device = hub.state.legacy.firstOrNull {
                    it.deviceId == str(p, "deviceId") && it.tokenHash == sha(str(p, "token"))
                }
                // A paired device whose member was deactivated is denied as well.
                val member = device?.let { d ->
                    hub.state.members.firstOrNull { it.loginId == d.loginId && it.active }
                }
                if (member == null) {
                    c.send("PAIR_DENIED", obj("reason" to "This device is no longer paired"))
                } else signedIn(c, member.loginId)
            }

            "PAIR_REQUEST" -> {
                // Read once, so every check below sees the same code even if another connection
                // changes armed meanwhile.
                val a = armed
                when {
                    // Expired once expiresAt is earlier than now.
                    a == null || a.third < clock.now() ->
                        c.send("PAIR_DENIED", obj("reason" to "The Master isn't accepting new devices right now"))
                    str(p, "code") != a.first -> {
                        c.failed++
                        if (armedFailures.incrementAndGet() >= 3 && armed === a) armed = null
                        c.send("PAIR_DENIED", obj("reason" to "Wrong pairing code"))
                        if (c.failed >= 3) c.close()
                    }
                    // Only an active member can take a new device.
                    hub.state.members.none { it.loginId == a.second && it.active } ->
                        c.send("PAIR_DENIED", obj("reason" to "The Master isn't accepting new devices right now"))
                    else -> {
                        // Cleared before the device is created, so one code pairs only one device.
                        armed = null
                        // 32 characters drawn from the 32-letter alphabet; the plain token is sent
                        // once in PAIR_OK and only its hash is kept.
                        val token = (1..32).map { TOKEN[random.nextInt(TOKEN.length)] }.joinToString("")
                        // Gives ids like lg-7k2mq9xrt4ab: 12 alphabet characters, lowercased.
                        val deviceId = "lg-" + (1..12).map { TOKEN[random.nextInt(TOKEN.length)] }
                            .joinToString("").lowercase()
                        hub.addLegacy(LegacyDevice(deviceId, a.second, sha(token),
                            str(p, "name").ifBlank { "v0.22 tablet" }.take(60), clock.now()))
                        event("v0.22 tablet paired", mapOf("loginId" to a.second, "device" to str(p, "name").take(60)))
                        c.send("PAIR_OK", obj("deviceId" to deviceId, "token" to token, "station" to "STAFF"))
                        signedIn(c, a.second)
                    }
                }
            }

            "CLIENT_HELLO" -> {
                // Accepts login or login@network: " Ann@Net" becomes "ann".
                val login = str(p, "login").substringBefore('@').trim().lowercase()
                val member = hub.state.members.firstOrNull {
                    it.loginId == login && it.active && it.role != Role.MASTER
                }
                // Null means the sign-in is accepted; otherwise it is the refusal text, taken from
                // the second element of checkPassword's result.
                val denied = when {
                    member == null -> "That login ID or password isn't right"
                    member.passwordHash.isBlank() -> "The Master has not set a password for $login yet"
                    else -> hub.checkPassword(login, str(p, "password"))?.second
                }
                if (denied != null) c.send("CLIENT_DENIED", obj("reason" to denied))
                else {
                    // The reply carries the full address, loginId@network.
                    c.send("CLIENT_OK", obj("name" to member!!.name, "login" to "${member.loginId}@${hub.state.network}"))
                    signedIn(c, member.loginId)
                }
            }

            "CLIENT_MSG" -> {
                // Ignored until the connection has signed in.
                val me = c.login ?: return
                val body = str(p, "body")
                if (body.isBlank()) return
                // Id from the timestamp plus a random suffix in 0..9999.
                val id = "cm-${clock.now()}-${random.nextInt(10_000)}"
                val subject = str(p, "subject").ifBlank { "(no subject)" }
                // up to the Master's inbox
                hub.submit(me, NetMail(id, me, "master", subject, body, clock.now()))
            }

            "DM" -> {
                val from = c.login ?: return
                // Non-object entries are skipped; missing fields read as empty strings.
                val files = (p["att"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map {
                    NetFile(str(it, "name"), str(it, "mime"), str(it, "data"))
                }
                val body = str(p, "body")
                // Needs a recipient and either a body or an attachment; otherwise the message is
                // dropped without a reply.
                if (str(p, "toLogin").isBlank() || (body.isBlank() && files.isEmpty())) return
                // Keeps a client-supplied id, or else builds one the same way CLIENT_MSG does.
                val id = str(p, "id").ifBlank { "dm-${clock.now()}-${random.nextInt(10_000)}" }
                val mail = NetMail(id, from, str(p, "toLogin"), str(p, "subject"), body,
                    clock.now(), files)
                // A null result from submit means accepted; only then is the mail echoed to the
                // sender as DM_DELIVER.
                val refused = hub.submit(from, mail)
                if (refused == null) c.send("DM_DELIVER", obj("msg", legacyMsg(NetMail(id, from, str(p, "toLogin"),
                    str(p, "subject"), body, clock.now(), files))))
            }
        }
    }

    /** What a v0.22 client gets once signed in: an empty thread list and the directory. */
    private fun signedIn(c: Conn, loginId: String) {
        // Login is set first, so deliver can find this connection from here on.
        c.login = loginId
        c.send("STATE", obj("threads", JsonArray(emptyList())))
        val (members, _) = hub.directory()
        c.send("DIRECTORY", obj("members", JsonArray(buildList {
            add(buildJsonObject {
                // The Master is always listed first as a fixed entry, and any member with loginId
                // "master" is filtered out below so it isn't listed twice.
                put("login", "master"); put("name", "Master"); put("role", "Master"); put("master", true)
            })
            members.filter { it.loginId != "master" }.forEach { m ->
                add(buildJsonObject {
                    put("login", m.loginId); put("name", m.name)
                    // The role goes out as the lowercased enum name.
                    put("role", m.role.name.lowercase()); put("master", false)
                })
            }
        })))
        // Runs after login is set and STATE and DIRECTORY have been sent.
        hub.flushQueue(loginId)
    }

    /** A [NetMail] in the v0.22 wire shape. */
    private fun legacyMsg(m: NetMail): JsonObject = buildJsonObject {
        put("id", m.id)
        put("from", m.from)
        // The v0.22 shape drops any @network part of the recipient.
        put("to", m.to.substringBefore('@'))
        put("body", m.body)
        put("subj", m.subject)
        put("at", m.sentAt)
        // Always marked delivered and not pending.
        put("dlv", true)
        put("pend", false)
        putJsonArray("att") {
            m.files.forEach { f ->
                add(buildJsonObject { put("name", f.name); put("mime", f.mime); put("data", f.data) })
            }
        }
    }

    /** The Hub relays downward: mail for a signed-in v0.22 device crosses the bridge. */
    private fun deliver(loginId: String, mail: NetMail): Boolean {
        // One login may hold several connections, and each gets its own copy.
        val live = conns.filter { it.login == loginId }
        if (live.isEmpty()) return false
        // map rather than any, so every connection is sent to; the result is true if at least one
        // send succeeded.
        return live.map { it.send("DM_DELIVER", obj("msg", legacyMsg(mail))) }.any { it }
    }

    // Builds a flat object whose values are all strings.
    private fun obj(vararg kv: Pair<String, String>): JsonObject = buildJsonObject { kv.forEach { put(it.first, it.second) } }
    private fun obj(k: String, v: JsonElement): JsonObject = JsonObject(mapOf(k to v))

    // Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters.
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
