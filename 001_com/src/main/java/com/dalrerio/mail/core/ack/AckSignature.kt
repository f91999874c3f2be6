package com.dalrerio.mail.core.ack

import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

/**
 * Builds the canonical statement that is signed and verified, and signs/verifies it with ECDSA.
 *
 * The statement is a fixed field order joined with an escaped delimiter. Kind and device are not part of it.
 */
object AckSignature {
    private const val ALGORITHM = "SHA256withECDSA"

    /**
     * Backslash is escaped before pipe, so "a|b" becomes "a\|b" and cannot shift field boundaries;
     * recipient is trimmed and lowercased, so " Bob@X " and "bob@x" match.
     */
    fun statement(
        requestId: String,
        ref: String,
        recipient: String,
        level: AckLevel,
        at: Long,
        comment: String,
        onBehalfOf: String,
    ): String = listOf(
        "EAGLEMAIL-ACK", "1", requestId, ref,
        recipient.trim().lowercase(), level.name, at.toString(), comment, onBehalfOf,
    ).joinToString("|") { it.replace("\\", "\\\\").replace("|", "\\|") }

    fun sign(key: PrivateKey, ref: String, r: AckResponse): String {
        val sig = Signature.getInstance(ALGORITHM)
        sig.initSign(key)
        sig.update(statement(r.requestId, ref, r.recipient, r.level, r.at, r.comment, r.onBehalfOf).toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(sig.sign())
    }

    /**
     * Bad base64 or an unusable key yields false, not an exception; ref must equal the one given
     * to sign.
     */
    fun verify(key: PublicKey, ref: String, r: AckResponse): Boolean = runCatching {
        val sig = Signature.getInstance(ALGORITHM)
        sig.initVerify(key)
        sig.update(statement(r.requestId, ref, r.recipient, r.level, r.at, r.comment, r.onBehalfOf).toByteArray(Charsets.UTF_8))
        sig.verify(Base64.getDecoder().decode(r.signature))
    }.getOrDefault(false)
}
