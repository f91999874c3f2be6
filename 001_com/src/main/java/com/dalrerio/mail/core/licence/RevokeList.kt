/*
 * Creates and checks Ed25519-signed lists of revoked ids, armored as base64url text between marker
 * lines. issue normalizes the ids, serializes a Body to JSON, signs PREFIX plus the payload, and
 * wraps payload.signature in 64-character lines. read reverses this, picks the key by the body's
 * kid and verifies the same prefixed message. newer uses read to keep whichever verified list has
 * the larger issued value.
 */
package com.dalrerio.mail.core.licence

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object RevokeList {

    private const val BEGIN = "-----BEGIN EAGLE MAIL REVOKED-----"
    private const val END = "-----END EAGLE MAIL REVOKED-----"
    private const val PREFIX = "EAGLEMAIL|R2|"  // plain ASCII domain separation

    @Serializable
    data class Body(
        val v: Int = 2,
        val kid: String,                // id of the signing key
        val issued: Long,               // newest-wins ordering
        val ids: List<String>,          // revoked ids
    )

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Signs the whole current list: ids trimmed, blanks dropped, deduplicated and sorted. */
    fun issue(key: Ed25519PrivateKeyParameters, kid: String, issued: Long, ids: Collection<String>): String {
        val body = Body(kid = kid, issued = issued,
            ids = ids.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted())
        // The signature covers these exact payload bytes, so read verifies the received bytes
        // rather than re-encoding the parsed body.
        val payload = json.encodeToString(Body.serializer(), body).toByteArray(Charsets.UTF_8)
        val message = PREFIX.toByteArray(Charsets.US_ASCII) + payload
        val signer = Ed25519Signer().apply { init(true, key); update(message, 0, message.size) }
        val sig = signer.generateSignature()
        val enc = Base64.getUrlEncoder().withoutPadding()
        val blob = enc.encodeToString(payload) + "." + enc.encodeToString(sig)
        return buildString {
            append(BEGIN).append('\n')
            blob.chunked(64).forEach { append(it).append('\n') }
            append(END).append('\n')
        }
    }

    /** Returns the body if signed by a KNOWN key, else null. Never throws. */
    fun read(text: String, trusted: Map<String, Ed25519PublicKeyParameters>): Body? = try {
        // Keeping only base64url characters and dots strips line breaks from the armor; text
        // without BEGIN gives an empty blob, which fails the two-part check and returns null.
        val blob = text.substringAfter(BEGIN, "").substringBefore(END)
            .filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }
        val parts = blob.split('.')
        require(parts.size == 2)
        val payload = Base64.getUrlDecoder().decode(parts[0])
        val sig = Base64.getUrlDecoder().decode(parts[1])
        val body = json.decodeFromString(Body.serializer(), payload.toString(Charsets.UTF_8))
        // A kid missing from trusted returns null before any signature check.
        val pk = trusted[body.kid] ?: return null
        val message = PREFIX.toByteArray(Charsets.US_ASCII) + payload
        val verifier = Ed25519Signer().apply { init(false, pk); update(message, 0, message.size) }
        val ok = sig.size == 64 && verifier.verifySignature(sig)
        if (ok) body else null
    } catch (e: Exception) { null }

    /** Newest-wins: the candidate replaces current only if it verifies and is issued later. */
    fun newer(current: String?, candidate: String, trusted: Map<String, Ed25519PublicKeyParameters>): String? {
        val c = read(candidate, trusted) ?: return current
        val cur = current?.let { read(it, trusted) }
        // Equal issued values keep current, so candidate 100 against current 100 changes nothing;
        // a current that no longer reads is replaced by any verified candidate.
        return if (cur == null || c.issued > cur.issued) candidate else current
    }

    const val URL = "https://updates.example/eaglemail/revoked.txt"
}
