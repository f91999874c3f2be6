package com.dalrerio.mail.core.ack

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** The on-the-wire side of the ACK subsystem.
 *
 *  Two kinds of traffic, both inside ordinary mail:
 *
 *  - a request: `X-Eagle-Ack: <id>; <level>; <millis>` and optionally the ACK reference,
 *  - an answer: the signed response in `X-Eagle-Ack-Response`, or a read notification.
 *
 *  Every field of a response is Base64-encoded and the fields are joined with ".", so
 *  whitespace that a client inserts into the header can be stripped before parsing. */
object AckMail {

    const val REQUEST  = "X-Eagle-Ack"
    const val RESPONSE = "X-Eagle-Ack-Response"

    /** What requests look like. `ref` is the ACK reference, empty when the header carries none. */
    data class Asked(val requestId: String, val level: AckLevel, val due: Long, val ref: String = "")

    fun requestHeader(requestId: String, level: AckLevel, due: Long, ref: String = ""): String {
        // the ref in the header only if it can't collide with the ";"
        val r = ref.trim().takeIf { it.isNotEmpty() && ';' !in it }?.let { "; $it" } ?: ""
        return "$requestId; ${level.name}; $due$r"
    }

    fun parseRequest(headers: Map<String, String>): Asked? {
        val raw = header(headers, REQUEST) ?: return null
        val p = raw.split(';').map { it.trim() }
        return runCatching { Asked(p[0], AckLevel.valueOf(p[1]), p[2].toLong(), p.getOrNull(3).orEmpty()) }.getOrNull()
    }

    // --- answers -------------------------------------------------------------------------

    fun responseHeader(r: AckResponse, ref: String): String = listOf(
        r.requestId, ref, r.recipient, r.level.name, r.at.toString(),
        r.comment, r.onBehalfOf, r.device, r.signature,
    ).joinToString(".") { b64.encodeToString(it.toString().toByteArray()) }

    /** Parse a response header into the response and the ACK reference it names.
     *  Returns null when the header is missing or malformed. */
    fun parseResponse(headers: Map<String, String>): Answer? {
        val raw = header(headers, RESPONSE) ?: return null
        return runCatching {
            val f = raw.replace(Regex("\\s+"), "").split('.').map { String(unb64.decode(it)) }
            Answer(
                response = AckResponse(
                    requestId = f[0], recipient = f[2], level = AckLevel.valueOf(f[3]),
                    kind = AckKind.SIGNED_TAP, at = f[4].toLong(),
                    comment = f[5], onBehalfOf = f[6], device = f[7], signature = f[8],
                ),
                ref = f[1],
            )
        }.getOrNull()
    }

    /** Decodes a device's Base64 X.509 EC public key; null if it isn't one. */
    fun keyOf(device: String): PublicKey? = runCatching {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64.decode(device)))
    }.getOrNull()

    data class Answer(val response: AckResponse, val ref: String)

    // --- read notifications --------------------------------------------------------------

    /** Whether the message is a read receipt (a disposition notification report). */
    fun isReadReceipt(headers: Map<String, String>): Boolean {
        val ct = header(headers, "Content-Type")?.lowercase() ?: return false
        return ct.contains("multipart/report") && ct.contains("disposition-notification")
    }

    /** The headers that ask for a read receipt to be sent to `from`. */
    fun readReceiptHeaders(from: String): Map<String, String> =
        mapOf("Disposition-Notification-To" to from)

    // --- inbound classification ------------------------------------------------------------

    /** What one incoming message leads to. */
    sealed class Outcome {
        /** Something lands on a register line. */
        data class Recorded(val requestId: String, val recipient: String, val kind: AckKind) : Outcome()

        /** The message references an ACK other than the open requests it was checked against. */
        data class OtherRef(val ref: String) : Outcome()

        /** Nothing to record for this message. */
        data object Nothing : Outcome()
    }

    /** Classify and apply one incoming message.
     *
     *  `text` is the message body, `headers` are its headers. */
    fun process(
        register: AckRegister,
        fromAddress: String,
        subject: String,
        text: String,
        headers: Map<String, String>,
        ref: String?,
        isRef: (String) -> Boolean,
        at: Long,
    ): Outcome {
        val from = fromAddress.trim().lowercase()

        // Signed tap: a response header from the recipient it names.
        parseResponse(headers)?.let { a ->
            if (a.response.recipient.trim().lowercase() != from) return Outcome.Nothing
            val req = register.find(a.response.requestId) ?: return Outcome.Nothing
            // a response must name the reference of the request it answers
            if (!req.ref.equals(a.ref, true)) return Outcome.Nothing
            if (done(register, req, from)) return Outcome.Nothing
            register.respond(a.response)
            return Outcome.Recorded(req.id, from, AckKind.SIGNED_TAP)
        }

        val open = register.requests().filter { r -> r.recipients.any { it.key == from } }

        if (isReadReceipt(headers)) {
            // A request without a ref would match any receipt, so it is never matched here.
            val req = open.filter { it.ref.isNotBlank() }.firstOrNull { ref != null && it.ref.equals(ref, true) }
                ?: open.filter { it.ref.isNotBlank() }.firstOrNull { subject.contains(it.ref, true) || text.contains(it.ref, true) }
                ?: return Outcome.Nothing
            if (register.matrix(req).any { it.recipient.key == from && it.readReceiptAt != null }) return Outcome.Nothing
            register.respond(AckResponse(req.id, from, AckLevel.RECEIVED, AckKind.READ_RECEIPT, at))
            return Outcome.Recorded(req.id, from, AckKind.READ_RECEIPT)
        }

        // ACK reply. Requests are tried newest first; the first acknowledged one is recorded.
        // Otherwise the first other reference found is reported.
        var openRef: String? = null
        for (req in open.sortedByDescending { it.sentAt }) {
            when (val r = AckReplyParser.parse(subject + "\n" + text, req.ref, isRef)) {
                is AckReplyParser.Result.Acknowledged -> {
                    if (done(register, req, from)) return Outcome.Nothing
                    register.respond(AckResponse(req.id, from, req.level, AckKind.BY_REPLY, at, "ACK reply"))
                    return Outcome.Recorded(req.id, from, AckKind.BY_REPLY)
                }
                is AckReplyParser.Result.OtherRef -> if (openRef == null) openRef = r.ref
                AckReplyParser.Result.None -> {}
            }
        }
        return openRef?.let { Outcome.OtherRef(it) } ?: Outcome.Nothing
    }

    /** Whether `from` has already acknowledged `req`. */
    private fun done(register: AckRegister, req: AckRequest, from: String): Boolean =
        register.matrix(req).any { it.recipient.key == from && it.state == AckRegister.State.ACKNOWLEDGED }

    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    private fun header(h: Map<String, String>, name: String): String? =
        h.entries.firstOrNull { it.key.equals(name, true) }?.value
}
