package com.dalrerio.mail.core.security

import com.dalrerio.mail.core.licence.DeviceCodes
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * MAILBOX PASSKEY — carries one mailbox password to one device. The
 * password is AES-GCM-sealed with a fresh random key, and THAT key is
 * RSA-OAEP-wrapped to the device's public key.
 *
 * The whole passkey is signed by the office's key. [check] only rejects
 * a passkey from another signer when it is given a trusted office key;
 * without one, a passkey whose key and signature were both swapped still
 * passes the signature check.
 */
object MailboxPasskey {

    /** File extension for a mailbox passkey. */
    const val FILE_EXT = ".eaglepass"

    /**
     * RSA-OAEP with a SHA-256 digest and SHA-1-based MGF1. Spelled out so
     * [issue]'s RSA-ENCRYPT step and [StoredKey]'s RSA-DECRYPT step always
     * use the same parameters; diverging parameters surface as
     * `javax.crypto.BadPaddingException` on unwrap.
     */
    val OAEP = OAEPParameterSpec(
        "SHA-256",
        "MGF1",
        MGF1ParameterSpec.SHA1,
        PSource.PSpecified.DEFAULT,
    )
    private const val KIND = "eagle-mailbox-pass"

    /** The plaintext half — what the passkey payload becomes. */
    data class Mailbox(
        val provider: String,
        val email: String,
        val imapHost: String,
        val imapPort: Int,
        val smtpHost: String,
        val smtpPort: Int,
    )

    data class Pass(
        val id: String,
        val officeId: String,
        val company: String,
        val issuedBy: String,
        val name: String,
        /** Normalised device code this pass is for. */
        val deviceCode: String,
        /** SHA-256 fingerprint (first 8 bytes, uppercase hex) of the device RSA public key it's bound to. */
        val deviceKeyId: String,
        val mailbox: Mailbox,
        val issuedAt: Long,
        val expiresAt: Long,
        val canDelete: Boolean,
        val wrappedKey: String,
        val iv: String,
        val data: String,
    )

    /** The device's private RSA key, abstracted so this stays pure JCE for tests. */
    interface DeviceKey {
        fun publicKey(): String
        fun unwrap(wrapped: ByteArray): ByteArray
    }

    /**
     * A device key held as a base64 PKCS#8 private key and a base64 X.509
     * public key.
     */
    class StoredKey(private val privateB64: String, private val publicB64: String) : DeviceKey {
        override fun publicKey() = publicB64

        override fun unwrap(wrapped: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                KeyFactory.getInstance("RSA")
                    .generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateB64))),
                OAEP,
            )
            return cipher.doFinal(wrapped)
        }

        companion object {
            /** A fresh RSA-2048 device keypair → (privateB64, publicB64). */
            fun newPair(): Pair<String, String> {
                val g = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
                val kp = g.generateKeyPair()
                val enc = Base64.getEncoder()
                return enc.encodeToString(kp.private.encoded) to enc.encodeToString(kp.public.encoded)
            }
        }
    }

    // ── device key fingerprint ─────────────────────────────────────────

    private fun publicKeyOf(b64: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(b64)))

    /** SHA-256 fingerprint (first 8 bytes, uppercase hex) of a device RSA public key (base64 X.509). */
    fun keyId(publicB64: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(Base64.getMimeDecoder().decode(publicB64))
            .take(8).joinToString("") { "%02X".format(it) }

    /** Two base64-X.509 RSA public keys name the same key — identical text or same modulus/exponent. */
    fun samePublicKey(a: String, b: String): Boolean {
        if (a == b) return true
        return runCatching {
            val keyA = publicKeyOf(a) as RSAPublicKey
            val keyB = publicKeyOf(b) as RSAPublicKey
            keyA.modulus == keyB.modulus && keyA.publicExponent == keyB.publicExponent
        }.getOrDefault(false)
    }

    /**
     * A SHORT, readable fingerprint of a device RSA public key — 16 chars
     * from A–Z and 2–9 without the look-alikes I and O, in groups of four,
     * e.g. `K7M3-2PQ9-WXYZ-4567`. Easier to read out and compare than the
     * full base64 public key.
     */
    fun keyCode(publicB64: String): String {
        val d = java.security.MessageDigest.getInstance("SHA-256").digest(Base64.getMimeDecoder().decode(publicB64))
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (0 until 16).map { alphabet[(d[it].toInt() and 0xFF) % alphabet.length] }
            .joinToString("").chunked(4).joinToString("-")
    }

    /** The AEAD associated data: binds a ciphertext to its pass + mailbox + device. */
    private fun aad(id: String, email: String, device: String) =
        "$id|${email.lowercase()}|${DeviceCodes.normalise(device)}".toByteArray()

    /** What the office's signature covers: the format and the signer's key too. */
    private fun signedText(body: String, pub: String) =
        "EAGLEPASS|1|$pub|$body".toByteArray()

    // ── open ───────────────────────────────────────────────────────────

    private fun str(obj: JsonObject, k: String) = (obj[k] as? JsonPrimitive)?.content ?: ""

    /**
     * The signer's public key and the signature-verified payload, or null
     * when the passkey can't be read or its signature doesn't match.
     */
    fun open(text: String): Pair<String, Pass>? = runCatching {
        val root = Json.parseToJsonElement(text.trim()).jsonObject
        require(str(root, "kind") == KIND)
        val pub = str(root, "key")
        val body = str(root, "body")
        val sig = Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKeyOf(pub)); update(signedText(body, pub))
            verify(Base64.getMimeDecoder().decode(str(root, "sig")))
        }
        if (!sig) return null
        val p = Json.parseToJsonElement(body).jsonObject
        val mb = p["mb"]!!.jsonObject
        val seal = p["seal"]!!.jsonObject
        pub to Pass(
            id = str(p, "id"),
            officeId = str(p, "office"),
            company = str(p, "company"),
            issuedBy = str(p, "by"),
            name = str(p, "name"),
            deviceCode = str(p, "device"),
            deviceKeyId = str(p, "dk"),
            mailbox = Mailbox(
                provider = str(mb, "p"),
                email = str(mb, "e"),
                imapHost = str(mb, "ih"),
                imapPort = (mb["ip"]?.jsonPrimitive?.intOrNull) ?: 993,
                smtpHost = str(mb, "sh"),
                smtpPort = (mb["sp"]?.jsonPrimitive?.intOrNull) ?: 465,
            ),
            issuedAt = p["at"]?.jsonPrimitive?.longOrNull ?: 0L,
            expiresAt = p["until"]!!.jsonPrimitive.longOrNull!!,
            canDelete = p["del"]?.jsonPrimitive?.booleanOrNull ?: false,
            wrappedKey = str(seal, "k"), iv = str(seal, "iv"), data = str(seal, "d"),
        )
    }.getOrNull()

    // ── check ──────────────────────────────────────────────────────────

    sealed class Check {
        data class Ok(val pass: Pass, val officeKey: String, val password: String) : Check()
        data class Invalid(val reason: String) : Check()
    }

    /**
     * Opens a passkey for THIS device: signature, office pin, binding to
     * this device AND this device's current key, expiry, then the
     * password itself.
     */
    fun check(
        text: String,
        myDevice: String,
        key: DeviceKey,
        trustedOfficeKey: String?,
        now: Long,
    ): Check {
        val (pub, p) = open(text)
            ?: return Check.Invalid("This isn't a valid passkey, or it was changed after it was made.")
        if (!trustedOfficeKey.isNullOrBlank() && !samePublicKey(pub, trustedOfficeKey))
            return Check.Invalid("This passkey wasn't made by your company's administrator.")
        if (DeviceCodes.normalise(p.deviceCode) != DeviceCodes.normalise(myDevice))
            return Check.Invalid("This passkey is for another device.")
        if (p.deviceKeyId != keyId(key.publicKey()))
            return Check.Invalid("This passkey was made for this device's old key. Send a new join code and ask for a new passkey.")
        if (now >= p.expiresAt)
            return Check.Invalid("This passkey has already ended. Ask ${p.issuedBy.ifBlank { "your administrator" }} for a new one.")
        val dec = Base64.getMimeDecoder()
        val password = runCatching {
            val aes = key.unwrap(dec.decode(p.wrappedKey))
            try {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, dec.decode(p.iv)))
                c.updateAAD(aad(p.id, p.mailbox.email, p.deviceCode))
                String(c.doFinal(dec.decode(p.data)))
            } finally {
                aes.fill(0)
            }
        }.getOrElse { return Check.Invalid("This passkey couldn't be opened on this device.") }
        return Check.Ok(p, pub, password)
    }

    // ── issue ──────────────────────────────────────────────────────────

    /**
     * The marked block a join code carries so an administrator can issue
     * this device a passkey from the code alone; empty when there is no key.
     */
    fun deviceKeyBlock(publicKey: String): String =
        if (publicKey.isBlank()) "" else "Device key (for passkeys, leave as it is):\n$publicKey\nEnd of device key"

    /**
     * Builds a passkey: seal [appPassword] with a fresh AES key, wrap that
     * key to the device, sign the whole payload with the office's key.
     */
    fun issue(
        officePrivate: String,
        officePublic: String,
        officeId: String,
        company: String,
        issuedBy: String,
        name: String,
        deviceCode: String,
        devicePublicKey: String,
        mailbox: Mailbox,
        appPassword: String,
        expiresAt: Long,
        canDelete: Boolean,
        now: Long,
        id: String = UUID.randomUUID().toString(),
    ): String {
        val code = DeviceCodes.normalise(deviceCode)
        val rnd = java.security.SecureRandom()
        val aes = ByteArray(32).also { rnd.nextBytes(it) }
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, iv))
        gcm.updateAAD(aad(id, mailbox.email, code))
        val data = gcm.doFinal(appPassword.toByteArray())
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(Cipher.ENCRYPT_MODE, publicKeyOf(devicePublicKey), OAEP)
        val wrapped = rsa.doFinal(aes)
        val enc = Base64.getEncoder()
        val body = buildJsonObject {
            put("id", id)
            put("office", officeId)
            put("company", company)
            put("by", issuedBy)
            put("name", name)
            put("device", code)
            put("dk", keyId(devicePublicKey))
            put("mb", buildJsonObject {
                put("p", mailbox.provider)
                put("e", mailbox.email)
                put("ih", mailbox.imapHost)
                put("ip", mailbox.imapPort)
                put("sh", mailbox.smtpHost)
                put("sp", mailbox.smtpPort)
            })
            put("at", now)
            put("until", expiresAt)
            put("del", canDelete)
            put("seal", buildJsonObject {
                put("k", enc.encodeToString(wrapped))
                put("iv", enc.encodeToString(iv))
                put("d", enc.encodeToString(data))
            })
        }.toString()
        val privateKey = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(officePrivate)))
        val sig = Signature.getInstance("SHA256withRSA").run {
            initSign(privateKey)
            update(signedText(body, officePublic))
            enc.encodeToString(sign())
        }
        return buildJsonObject {
            put("kind", KIND)
            put("v", 1)
            put("key", officePublic)
            put("body", body)
            put("sig", sig)
        }.toString()
    }
}
