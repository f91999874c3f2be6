package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.plan.PlanSpec
import com.dalrerio.mail.core.plan.PlanTier
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.PublicKeyFactory
import java.util.Base64

/**
 *  THE COMPANY LICENCE
 *
 *  One file, valid for the whole company, with any number of named devices on its seats.
 *
 *  The file:
 *      -----BEGIN EAGLE MAIL LICENCE-----
 *      <base64 of the signed document>.<base64 of the signature>
 *      -----END EAGLE MAIL LICENCE-----
 *
 *  The document is signed as  "EAGLEMAIL|2|" + JSON and that exact text is what is verified.
 *  This module never sees the private key except in [issue]
 */
object CompanyLicence {
    const val FORMAT = 2
    const val ALG = "ed25519"
    private const val BEGIN = "-----BEGIN EAGLE MAIL LICENCE-----"
    private const val END = "-----END EAGLE MAIL LICENCE-----"
    private const val PREFIX = "EAGLEMAIL|2|"
    const val DAY = 86_400_000L

    @Serializable
    data class NamedDevice(val code: String, val label: String = "")

    /**
     * THE BINDING BLOCK - WHO THIS LICENCE WORKS FOR
     *
     * Company mail domains, exact mail addresses and an IMO number.  A block matches a mail address if one of its
     * addresses is that address, or one of its domains covers it.
     */
    @Serializable
    data class Binding(
        val domains: List<String> = emptyList(),
        /**
         * THE EXACT ADDRESSES - FOR GMAIL, YAHOO OR HOTMAIL USERS
         *
         * Shared provider domains cannot be bound, so their users are listed one address at a time.
         * See [SharedProviders].
         */
        val addresses: List<String> = emptyList(),
        val imo: String = ""
    ) {
        /**
         * A domain covers its subdomains too, so mailboxes at 'mail.<domain>' are covered by '<domain>'.
         */
        fun covers(address: String): Boolean {
            val mail = address.trim().lowercase()
            // An address with no '@' yields an empty domain and is never covered.
            val domain = mail.substringAfterLast('@', "")
            if (domain.isEmpty()) return false
            if (addresses.map { it.lowercase() }.contains(mail)) return true
            // Only a whole label matches: 'mail.example.com' is covered by 'example.com',
            // 'notexample.com' is not.
            return domains.any { d -> val dd = d.lowercase(); domain == dd || domain.endsWith(".$dd") }
        }

        val isEmpty get() = domains.isEmpty() && addresses.isEmpty() && imo.isBlank()

        val label: String get() = (domains + addresses).joinToString(", ") + if (imo.isNotBlank()) " · IMO $imo" else ""
    }

    @Serializable
    data class Body(
        val v: Int = FORMAT,
        val alg: String = ALG,
        /** WHICH KEY signed this file - so we know whether to trust it at all */
        val kid: String,
        val licence: String,
        /** Replacement number; [check] refuses a file older than the newest one seen. */
        val seq: Int,
        val customerId: String,
        val customer: String,
        val contact: String = "",
        val plan: String,
        val seats: Int,
        /** THE DOMAINS / MAILBOXES THIS LICENCE WORKS FOR **/
        val bind: Binding,
        val named: List<NamedDevice> = emptyList(),
        /** Both as epoch millis; an [until] of 0 or less means a perpetual licence. */
        val from: Long,
        val until: Long,
        /** THE LEASE.  Away from the Internet, the licence still works for this many days. */
        val leaseDays: Int = 30,
        /** AFTER EXPIRY: the licence is still accepted for this many days. */
        val graceDays: Int = 30,
        /** A NEW DEVICE THAT NAMES NO SEAT GETS THIS LONG BEFORE IT IS FROZEN. */
        val newDeviceGraceDays: Int = 14,
        val issued: Long,
        /** Revoked licence ids. */
        val revoked: List<String> = emptyList(),
        val note: String = ""
    ) {
        val spec: PlanSpec get() = PlanSpec.parse(plan)

        val tier: PlanTier get() = spec.tier

        /** A PERPETUAL LICENCE NEVER ENDS */
        val perpetual get() = until <= 0L
        /**
         * The end instant itself still counts as running.
         */
        fun ended(now: Long) = !perpetual && now > until

        /** Days left, rounded up */
        fun daysLeft(now: Long): Long = if (perpetual) Long.MAX_VALUE else Math.floorDiv(until - now + DAY - 1, DAY)

        /** When the grace period after expiry ends */
        val graceEnd: Long get() = if (perpetual) Long.MAX_VALUE else until + graceDays * DAY

        /**
         * Both sides are normalised, so differently written forms of the same code match.
         */
        fun isNamed(code: String) = named.any { DeviceCodes.normalise(it.code) == DeviceCodes.normalise(code) }
    }

    /** A VERIFIED LICENCE FILE - the document plus the trimmed licence text, ready to store or send.*/
    data class Verified(val body: Body, val text: String)

    /**
     * Cleans up the body, refuses it if [problems] finds anything, and signs it.
     */
    fun issue(key: Ed25519PrivateKeyParameters, body: Body): String {
        /**
         * Cleaning runs before problems(), so the checks and the signature both see the normalised
         * values; the IMO keeps digits only.
         */
        val cleaned = body.copy(
            bind = body.bind.copy(
                domains = body.bind.domains.map { it.trim().lowercase().removePrefix("@") }.filter { it.isNotEmpty() }.distinct(),
                addresses = body.bind.addresses.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct(),
                imo = body.bind.imo.filter { it.isDigit() }
            ),
            named = body.named.map { it.copy(code = DeviceCodes.normalise(it.code)) }.distinctBy { it.code }
        )
        /**
         * Throws IllegalArgumentException carrying only the first problem.
         */
        problems(cleaned).firstOrNull()?.let { require(false) { it } }

        val bytes = json.encodeToString(Body.serializer(), cleaned).toByteArray(Charsets.UTF_8)
        /**
         * The signature covers the prefix plus the JSON, never the JSON alone, and read() verifies
         * the same prefixed bytes.
         */
        val signer = Ed25519Signer().apply { init(true, key); update(signed(bytes), 0, signed(bytes).size) }
        val sig = signer.generateSignature()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val line = b64.encodeToString(bytes) + "." + b64.encodeToString(sig)
        return BEGIN + "\n" + line.chunked(64).joinToString("\n") + "\n" + END + "\n"
    }

    /** Everything wrong with the body; empty when it can be issued. */
    fun problems(b: Body): List<String> = buildList {
        if (b.customer.isBlank()) add("The customer's name is missing.")
        if (b.seats < 1) add("A licence needs at least one seat.")
        if (b.named.size > b.seats) add("More named devices than seats.")
        if (b.bind.domains.isEmpty() && b.bind.addresses.isEmpty()) {
            add("Add the company's mail domain, or the mail addresses for Gmail, Yahoo or Hotmail users.")
        }
        b.bind.domains.filter { SharedProviders.isShared(it) }.forEach {
            add("$it is shared by millions of people: list the exact addresses instead.")
        }
        b.bind.addresses.filterNot { Addresses.looksValid(it) }.forEach { add("$it is not a mail address.") }
        if (b.bind.imo.isNotBlank() && !Imo.valid(b.bind.imo)) add("IMO ${b.bind.imo} fails the IMO check digit.")
        // An until of 0 or less is perpetual and skips this check; until equal to from passes.
        if (b.until in 1..<b.from) add("The end date is before the start date.")
    }

    /** Null for anything that is not a licence signed by a trusted key */
    fun read(text: String, trusted: Map<String, Ed25519PublicKeyParameters>): Verified? {
        return try {
            val body64 = text.substringAfter(BEGIN, "").substringBefore(END)
            // Keeping only URL-safe base64 characters and '.' drops the line breaks added at 64
            // characters; exactly one '.' must remain.
            val line = body64.filter { it.isLetterOrDigit() || it in "-_." }.split('.')
            require(line.size == 2)
            val bytes = Base64.getUrlDecoder().decode(line[0])
            val sig = Base64.getUrlDecoder().decode(line[1])

            /* The key id is read from the body before the signature is checked, only to pick the key; the body is
            decoded only after the signature checks out. */
            val kid = Regex("\"kid\"\\s*:\\s*\"([A-Za-z0-9_-]{1,16})\"").find(String(bytes))?.groupValues?.get(1)
            // An unknown or missing kid returns null before any signature work.
            val key = kid?.let { trusted[it] } ?: return null
            // Ed25519 signatures are always 64 bytes.
            if (sig.size != 64) return null
            val ok = Ed25519Signer().run { init(false, key); update(signed(bytes), 0, signed(bytes).size); verifySignature(sig) }
            if (!ok) return null

            val body = json.decodeFromString(Body.serializer(), String(bytes))
            // The decoded kid must equal the one the regex used to pick the key, and the format
            // and algorithm must match this module's.
            if (body.v == FORMAT && body.alg == ALG && body.kid == kid) Verified(body, text.trim() + "\n") else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The mailboxes the licence does not cover; throws LIC-005 when it covers none of them.
     */
    fun checkBinding(b: Body, mailboxes: List<String>): List<String> {
        val uncovered = mailboxes.filterNot { b.bind.covers(it) }
        // An empty mailbox list never throws and returns an empty list.
        if (mailboxes.isNotEmpty() && uncovered.size == mailboxes.size) {
            throw EagleError("LIC-005", b.bind.label)
        }
        return uncovered
    }

    /**
     * Reads the file and refuses it when it is unsigned, revoked, older than the newest one seen, issued in the
     * future or past its grace period.
     */
    fun check(
        text: String, trusted: Map<String, Ed25519PublicKeyParameters>,
        now: Long, highestSeq: Int = 0, revoked: Set<String> = emptySet(),
    ): Verified {
        val v = read(text, trusted) ?: throw EagleError("LIC-001")
        val b = v.body
        // Refused if revoked by the caller's set or by this file's own list.
        if (b.licence in revoked || b.licence in b.revoked) throw EagleError("LIC-007", b.licence)
        // An equal seq passes, so the newest file already seen can be checked again.
        if (b.seq < highestSeq) throw EagleError("LIC-006", "${b.licence} file ${b.seq}, already have $highestSeq")
        // An issue time up to two days ahead of now is still accepted.
        if (b.issued > now + 2 * DAY) throw EagleError("LIC-001", "issued in the future")
        if (now > b.graceEnd) throw EagleError("LIC-002", "ended ${b.until}")
        return v
    }

    /** The exact bytes that are signed: the prefix, then the JSON */
    private fun signed(body: ByteArray): ByteArray = PREFIX.toByteArray(Charsets.US_ASCII) + body

    /**
     * Defaults are written into the JSON, so every field, defaulted or not, is covered by the
     * signature; unknown keys are ignored when decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun privateKeyFromDer(der: ByteArray): Ed25519PrivateKeyParameters  =
        PrivateKeyFactory.createKey(der) as? Ed25519PrivateKeyParameters ?: throw IllegalArgumentException("Not an Ed25519 licence key")

    /**
     * Reads public keys, one base64 key per line: raw 32 bytes, or X.509.  A 'kid:' line names the keys after it;
     * blank lines and lines starting with '#' are skipped.
     */
    fun publicKeysFromText(text: String): Map<String, Ed25519PublicKeyParameters> {
        // Keys before any 'kid:' line are stored under K2.
        var kid = "K2"
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val out = LinkedHashMap<String, Ed25519PublicKeyParameters>()
        for (l in lines) {
            if (l.startsWith("kid:")) { kid = l.removePrefix("kid:").trim(); continue }
            val raw = Base64.getMimeDecoder().decode(l)
            val key = when (raw.size) {
                32 -> Ed25519PublicKeyParameters(raw, 0)
                else -> PublicKeyFactory.createKey(raw) as? Ed25519PublicKeyParameters ?: continue
            }
            // A later key under the same kid replaces the earlier one.
            out[kid] = key
        }
        return out
    }

    /**
     * True when the public key derived from the private key has the same encoding.
     */
    fun matches(key: Ed25519PrivateKeyParameters, `public`: Ed25519PublicKeyParameters): Boolean =
        key.generatePublicKey().encoded.contentEquals(`public`.encoded)
}
