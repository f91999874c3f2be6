package com.dalrerio.mail.core.security

import org.bouncycastle.util.encoders.Base32
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Authenticator codes (RFC 6238): HMAC-SHA1, 6 digits, 30-second steps. */
object Totp {
    private const val STEP_MS = 30_000L
    /** How far [offset] searches for a phone whose clock is off: 2 hours either way. */
    private const val SEARCH_STEPS = 2 * 120L

    /** Base32 of 20 random bytes. */
    fun newSecret(): String =
        Base32.toBase32String(ByteArray(20).also { SecureRandom().nextBytes(it) }).trimEnd('=')

    fun uri(secret: String, account: String): String =
        "otpauth://totp/Eagle%20Mail:${URLEncoder.encode(account, Charsets.UTF_8).replace("+", "%20")}" +
            "?secret=${clean(secret)}&issuer=Eagle%20Mail"

    fun step(ms: Long): Long = Math.floorDiv(ms, STEP_MS)

    /** The code for one step. */
    fun code(secret: String, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key(secret), "HmacSHA1"))
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = h[h.size - 1].toInt() and 0x0f
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (bin % 1_000_000).toString().padStart(6, '0')
    }

    /** The step [code] belongs to, within one step of [atMs]; null for no match. */
    fun match(secret: String, code: String, atMs: Long): Long? = search(secret, code, step(atMs), 1)

    /** The clock offset (ms, a whole number of steps) at which [code] matches, searched widely. */
    fun offset(secret: String, code: String, nowMs: Long): Long? {
        val now = step(nowMs)
        return search(secret, code, now, SEARCH_STEPS)?.let { (it - now) * STEP_MS }
    }

    fun verify(secret: String, code: String): Boolean =
        match(secret, code.filter(Char::isDigit), System.currentTimeMillis()) != null

    /** Nearest steps first, so the smallest drift wins. */
    private fun search(secret: String, code: String, center: Long, reach: Long): Long? {
        if (!Regex("\\d{6}").matches(code)) return null
        if (code(secret, center) == code) return center
        for (d in 1..reach) {
            if (code(secret, center - d) == code) return center - d
            if (code(secret, center + d) == code) return center + d
        }
        return null
    }

    private fun clean(secret: String) = secret.uppercase().filter { it in 'A'..'Z' || it in '2'..'7' }

    private fun key(secret: String): ByteArray {
        val s = clean(secret)
        return Base32.decode(s.padEnd((s.length + 7) / 8 * 8, '='))
    }
}
