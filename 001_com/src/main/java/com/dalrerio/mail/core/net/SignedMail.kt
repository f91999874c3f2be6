package com.dalrerio.mail.core.net

import java.security.Signature
import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Signed ride for EagleNet data over ordinary mail: relay messages and
 * daily status. Every such message carries a normal email body — a
 * human-readable note — with an armored block embedded: a JSON envelope
 * holding the source's certificate, the payload, and a SHA256withECDSA
 * signature, so the receiving side can verify both who sent it and that
 * nothing was altered. Whether a sender is trusted is decided by the
 * caller from the certificate's fingerprint.
 */
object SignedMail {

    @Serializable data class Envelope(
        val kind: String,
        /** JSON-encoded payload: a NetMail for relay, a map for status. */
        val payload: String,
        /** Base64 of the source's certificate — carries the public key. */
        val certificate: String,
        val signature: String,
        val at: Long,
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    const val RELAY_SUBJECT = "EagleNet relay"
    const val STATUS_SUBJECT = "Eagle Mail vessel status"

    private const val BEGIN = "-----BEGIN EAGLE MAIL-----"
    private const val END = "-----END EAGLE MAIL-----"

    // Serializer for the string-to-string status map.
    private val STRINGS: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())

    /**
     * Both encode and decode must build these exact bytes, so kind and timestamp are covered by
     * the signature along with the payload. Changing this layout breaks verification of every
     * message already sent.
     */
    private fun signed(kind: String, payload: String, at: Long): ByteArray =
        "$kind\n$at\n$payload".toByteArray()

    /**
     * Wrap content in the human-readable [note] followed by an armored,
     * signed envelope of [kind].
     */
    fun encode(kind: String, payload: String, identity: DeviceIdentity, at: Long, note: String): String {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(identity.privateKey)
            update(signed(kind, payload, at))
        }.sign()
        val envelope = Envelope(
            kind = kind, payload = payload,
            certificate = identity.certificateBase64,
            signature = Base64.getEncoder().encodeToString(signature),
            at = at,
        )
        // Lines of 76 characters separated by "\n" keep the block within ordinary mail line
        // limits.
        val armored = Base64.getMimeEncoder(76, "\n".toByteArray())
            .encodeToString(json.encodeToString(Envelope.serializer(), envelope).toByteArray())
        return "$note\n\n$BEGIN\n$armored\n$END\n"
    }

    /**
     * Recover the envelope from a message body plus the source's
     * fingerprint, or null if the body carries none, the signature
     * doesn't check out, or [trusted] rejects that fingerprint.
     */
    fun decode(body: String, trusted: (fingerprint: String) -> Boolean): Pair<Envelope, String>? = runCatching {
        // A missing BEGIN or END marker yields an empty string, and so null. Whitespace is
        // stripped because the MIME armor is wrapped at 76 characters and the plain decoder
        // rejects line breaks.
        val armored = body.substringAfter(BEGIN, "").substringBefore(END, "")
            .filterNot { it.isWhitespace() }
        if (armored.isEmpty()) return null
        val envelope = json.decodeFromString(
            Envelope.serializer(), Base64.getDecoder().decode(armored).toString(Charsets.UTF_8),
        )
        val cert = DeviceIdentity.certificateOf(envelope.certificate)
        val fingerprint = DeviceIdentity.fingerprintOf(cert)
        // The trust check runs before signature verification. Either failure returns null from
        // decode.
        if (!trusted(fingerprint)) return null
        val ok = Signature.getInstance("SHA256withECDSA").run {
            initVerify(cert.publicKey)
            update(signed(envelope.kind, envelope.payload, envelope.at))
            verify(Base64.getDecoder().decode(envelope.signature))
        }
        // Malformed Base64, JSON or certificate data throws inside runCatching and becomes null
        // rather than an exception.
        if (ok) Pair(envelope, fingerprint) else null
    }.getOrNull()

    // — relay: a network message carried by mail —

    fun relay(mail: NetMail, identity: DeviceIdentity, at: Long): String = encode(
        kind = "relay", payload = json.encodeToString(NetMail.serializer(), mail), identity = identity, at = at,
        note = "This is an Eagle Mail network message sent by mail because the office or ship network could not be reached. Eagle Mail on the hub reads it; please leave it in the inbox.",
    )

    /**
     * A non-relay kind or an unparsable payload gives null.
     */
    fun relayMail(env: Envelope): NetMail? =
        if (env.kind == "relay") runCatching {
            json.decodeFromString(NetMail.serializer(), env.payload)
        }.getOrNull() else null

    // — status: a ship's daily status values —

    fun status(values: Map<String, String>, identity: DeviceIdentity, at: Long): String = encode(
        kind = "status", payload = json.encodeToString(STRINGS, values), identity = identity, at = at,
        note = "Daily status from Eagle Mail on board, for the office's Fleet dashboard. No action is needed.",
    )

    /**
     * A non-status kind or an unparsable payload gives null.
     */
    fun statusValues(env: Envelope): Map<String, String>? =
        if (env.kind == "status") runCatching {
            json.decodeFromString(STRINGS, env.payload)
        }.getOrNull() else null
}
