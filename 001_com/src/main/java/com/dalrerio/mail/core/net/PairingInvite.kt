/*
 * Converts a pairing invite to a query-style link and back; parse returns null when a required
 * field is missing, and expiresAt is not carried in the link.
 */
package com.dalrerio.mail.core.net

/** 配对邀请，可编码为 eaglemail://pair 链接并从中解析。 */
data class PairingInvite(
    val host: String,
    val port: Int,
    val hubFingerprint: String,
    val token: String,
    val loginId: String,
    val expiresAt: Long,
) {
    val uri: String
        get() = "eaglemail://pair?h=$host&p=$port&f=$hubFingerprint&t=$token&id=$loginId"

    companion object {
        fun parse(uri: String): PairingInvite? {
            if (!uri.startsWith("eaglemail://pair?")) return null
            // Pieces without '=' are dropped, and limit 2 keeps later '=' in the value, so t=a=b
            // gives t to a=b; with duplicate keys, the last one wins.
            val q = uri.substringAfter('?').split('&').mapNotNull {
                val kv = it.split('=', limit = 2)
                if (kv.size == 2) kv[0] to kv[1] else null
            }.toMap()
            // h, p, f and t are required, and p must parse as an Int; id defaults to empty.
            return PairingInvite(
                host = q["h"] ?: return null,
                port = q["p"]?.toIntOrNull() ?: return null,
                hubFingerprint = q["f"] ?: return null,
                token = q["t"] ?: return null,
                loginId = q["id"] ?: "",
                expiresAt = 0,
            )
        }
    }
}
