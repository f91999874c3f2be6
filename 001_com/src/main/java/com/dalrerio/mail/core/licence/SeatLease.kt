package com.dalrerio.mail.core.licence

import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A seat lease signed by the master. Carries the master's [licenceText] and its [revoked] list
 * alongside the lease fields, and is signed with ECDSA over its JSON form.
 */
@Serializable
data class SeatLease(
    val licence: String,
    val seq: Int,
    val master: String,
    val device: String,
    val deviceName: String = "",
    val issued: Long,
    val leaseUntil: Long,
    val licenceText: String,
    val revoked: List<String> = emptyList(),
    val over: Boolean = false,
) {
    companion object {
        private const val ALG = "SHA256withECDSA"
        /**
         * encodeDefaults puts defaulted fields like revoked and over into the signed payload, so
         * they are signed too.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** Sign [lease] with [key]; returns `(payload, signatureBase64)`. */
        fun sign(lease: SeatLease, key: PrivateKey): Pair<String, String> {
            val payload = json.encodeToString(serializer(), lease)
            val sig = Signature.getInstance(ALG).run {
                initSign(key); update(payload.toByteArray(Charsets.UTF_8)); sign()
            }
            return payload to Base64.getEncoder().encodeToString(sig)
        }

        /** Verify [text]+[sig] against the [master] public key and decode. Null if bad. */
        fun open(text: String, sig: String, master: PublicKey): SeatLease? = runCatching {
            val ok = Signature.getInstance(ALG).run {
                // Verification covers the exact UTF-8 bytes of text, so pass on the payload string
                // unchanged, not a re-encoded lease.
                initVerify(master); update(text.toByteArray(Charsets.UTF_8)); verify(Base64.getDecoder().decode(sig))
            }
            // Bad Base64, a wrong key or malformed JSON throws, and runCatching turns that into
            // null.
            if (ok) json.decodeFromString(serializer(), text) else null
        }.getOrNull()
    }
}
