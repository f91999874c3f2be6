package com.dalrerio.mail.core.update

/**
 * Reads a Base64 X.509 RSA public key, skipping lines that start with "#".
 */
object UpdateKey {
    fun fromBase64(text: String): java.security.PublicKey {
        // Newlines are dropped when the lines are joined. The MIME decoder also skips characters
        // outside Base64.
        val b64 = text.lines()
            .filterNot { it.startsWith("#") }
            .joinToString("").trim()
        // Malformed text throws here instead of returning a key.
        return java.security.KeyFactory.getInstance("RSA")
            .generatePublic(java.security.spec.X509EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(b64)))
    }
}
