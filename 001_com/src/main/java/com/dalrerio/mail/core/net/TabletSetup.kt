/*
 * Lets a PC hand mail account settings to a tablet over one TCP connection. The PC makes a code
 * with newCode, shows it as a Ticket line and runs serve, while the tablet parses that line and
 * calls fetch. Both sides derive two separate keys from the same code. One key makes an HMAC over
 * a fixed greeting, which the tablet sends as proof. The other seals the JSON Bundle with AES-GCM.
 * On the wire the tablet sends the 8-byte greeting and a 32-byte proof, and the PC answers with a
 * 4-byte length and that many sealed bytes, where zero means refusal.
 */
package com.dalrerio.mail.core.net

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Hands the mail accounts from the PC to the tablet over the local network.
 *
 * The PC shows a sixteen-character code, e.g. EAGLEMAIL-SETUP:host:port:CODE.
 * The tablet proves it knows the code, and the PC answers with the bundle
 * sealed under a key derived from that code.
 */
object TabletSetup {
    const val MAX_TRIES = 5

    /**
     * parse only builds a Ticket whose code is uppercased, dash-free and 16 characters from the
     * alphabet.
     */
    data class Ticket(val host: String, val port: Int, val code: String) {
        /** The full setup line, prefix, address and code. */
        val text get() = "EAGLEMAIL-SETUP:$host:$port:$code"

        /** The code in groups of four, for typing. */
        val typed get() = code.chunked(4).joinToString("-")
    }

    /**
     * How long serve keeps listening, five minutes in milliseconds.
     */
    const val VALID_MS = 300_000L
    private const val PREFIX = "EAGLEMAIL-SETUP:"
    private const val HELLO = "EMSETUP1"
    /**
     * These are 31 symbols, so newCode draws each of its 16 characters with nextInt(31).
     */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // no 0,O,1,I,L
    /**
     * ignoreUnknownKeys lets a reader accept bundles with fields it lacks, and encodeDefaults
     * still writes default-valued fields such as an empty signature.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun newCode(random: SecureRandom = SecureRandom()): String =
        (1..16).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    /**
     * Takes either the prefixed line or "host:port code", with the code in any case and with
     * dashes or spaces. For example "host:4000 abcd-efgh-jkmn-pqrs" splits at the first whitespace
     * and gives port 4000 and code ABCDEFGHJKMNPQRS. It returns null on a missing part, a
     * non-numeric or out-of-range port, or a code that isn't 16 alphabet characters.
     */
    fun parse(text: String): Ticket? {
        val t = text.trim()
        val (addr, code) =
            if (t.startsWith(PREFIX)) {
                val r = t.removePrefix(PREFIX)
                // Splitting at the last colon leaves "host:port" in addr, which is split again
                // below.
                r.substringBeforeLast(':') to r.substringAfterLast(':')
            } else {
                val p = t.split(Regex("\\s+"), limit = 2)
                if (p.size != 2) return null
                p[0] to p[1]
            }
        val host = addr.substringBeforeLast(':')
        val port = addr.substringAfterLast(':').toIntOrNull() ?: return null
        val clean = code.uppercase().filter { it != '-' && !it.isWhitespace() }
        if (host.isBlank() || port !in 1..65535) return null
        if (clean.length != 16 || clean.any { it !in ALPHABET }) return null
        return Ticket(host, port, clean)
    }

    /**
     * The label keeps the proof key and the seal key apart, so one code yields two different
     * 32-byte keys.
     */
    private fun key(code: String, label: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest("eaglemail-setup-v1|$label|$code".toByteArray())
    }

    /**
     * The result depends only on the code, so both sides compute the same 32 bytes, and serve
     * compares them with MessageDigest.isEqual.
     */
    private fun proof(code: String): ByteArray =
        Mac.getInstance("HmacSHA256").let {
            it.init(SecretKeySpec(key(code, "proof"), "HmacSHA256")); it.doFinal(HELLO.toByteArray())
        }

    /**
     * The output is a fresh 12-byte IV, then the ciphertext and its 16-byte GCM tag. The greeting
     * is bound in as AAD, so open must supply the same bytes.
     */
    fun seal(b: Bundle, code: String, random: SecureRandom = SecureRandom()): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(code, "seal"), "AES"),
            GCMParameterSpec(128, iv))
        c.updateAAD(HELLO.toByteArray())
        return iv + c.doFinal(json.encodeToString(Bundle.serializer(), b).toByteArray())
    }

    fun open(sealed: ByteArray, code: String): Bundle {
        // 28 bytes are the 12-byte IV plus the 16-byte tag, so a shorter or equal input holds no
        // ciphertext.
        require(sealed.size > 28) { "The PC sent nothing." }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key(code, "seal"), "AES"),
            GCMParameterSpec(128, sealed, 0, 12))
        c.updateAAD(HELLO.toByteArray())
        // doFinal throws if the code differs or the bytes were changed, so no JSON is parsed in
        // that case.
        return json.decodeFromString(Bundle.serializer(), c.doFinal(sealed, 12, sealed.size - 12).decodeToString())
    }

    /**
     * Serve until one valid pass (then return true) or the window closes, the
     * caller stops it or the tries run out (then return false). Every wrong
     * code costs a try.
     */
    fun serve(
        code: String,
        bundle: () -> Bundle,
        port: Int = 0,
        onListening: (Int) -> Unit = {},
        stop: () -> Boolean = { false },
        now: () -> Long = System::currentTimeMillis,
    ): Boolean {
        val deadline = now() + VALID_MS
        var tries = 0
        ServerSocket().use { server ->
            server.reuseAddress = true
            server.bind(InetSocketAddress(port))
            // accept wakes every second, so the deadline, stop and tries are checked again even
            // when no one connects.
            server.soTimeout = 1000
            onListening(server.localPort)
            val want = proof(code)
            while (now() < deadline && !stop() && tries < MAX_TRIES) {
                val sock = try { server.accept() } catch (e: SocketTimeoutException) { continue }
                sock.use {
                    it.soTimeout = 10_000
                    // A short read, timeout or dropped connection throws here and counts as a
                    // wrong code.
                    val ok = runCatching {
                        val inp = DataInputStream(it.getInputStream())
                        val hello = ByteArray(8).also(inp::readFully).decodeToString()
                        val got = ByteArray(32).also(inp::readFully)
                        hello == HELLO && MessageDigest.isEqual(got, want)
                    }.getOrDefault(false)
                    val out = DataOutputStream(it.getOutputStream())
                    if (!ok) {
                        tries++
                        // A zero length tells the tablet the code was refused.
                        runCatching { out.writeInt(0); out.flush() }
                        // Only this connection ends, and the loop goes on to the next accept.
                        return@use
                    }
                    // bundle is only called after a valid proof, and made is stamped from serve's
                    // clock before sealing.
                    val sealed = seal(bundle().copy(made = now()), code)
                    out.writeInt(sealed.size)
                    out.write(sealed)
                    out.flush()
                    // Returning from inside both use blocks closes the client socket and the
                    // server.
                    return true
                }
            }
        }
        return false
    }

    fun fetch(t: Ticket, timeoutMs: Int = 10_000): Bundle {
        // The block yields the sealed bytes, read in full before the socket closes, and decryption
        // happens afterwards.
        val sock = Socket().use { s ->
            try { s.connect(InetSocketAddress(t.host, t.port), timeoutMs) }
            catch (e: Exception) {
                throw IllegalStateException(
                    "Couldn't reach the PC at ${t.host}. Both must be on the same Wi-Fi " +
                        "or office network, and the code must still be on the PC's screen.")
            }
            s.soTimeout = 30_000
            DataOutputStream(s.getOutputStream()).apply {
                write(HELLO.toByteArray()); write(proof(t.code)); flush()
            }
            val inp = DataInputStream(s.getInputStream())
            // This is the 4-byte big-endian length written by writeInt, and zero is serve's
            // refusal.
            val n = inp.readInt()
            if (n <= 0) {
                throw IllegalStateException("The PC didn't accept the code. Check it, or make a new one on the PC.")
            }
            // The cap bounds the allocation before the body is read.
            require(n < 20_000_000) { "The PC sent too much." }
            ByteArray(n).also(inp::readFully)
        }
        return open(sock, t.code)
    }

    /** One mail account with its server settings and password. */
    @Serializable
    data class AccountItem(
        val email: String,
        val label: String,
        val provider: String,
        val imapHost: String, val imapPort: Int, val imapTls: String,
        val smtpHost: String, val smtpPort: Int, val smtpTls: String,
        val password: String,
        val signature: String = "",
    )

    @Serializable
    data class Bundle(
        val pcName: String,
        val accounts: List<AccountItem>,
        val contactsVcf: String = "",
        val made: Long = 0,
        val stayed: List<String> = emptyList(),
    )
}
