/*
 * Holds one recipient's reply to a request; AckSignature.verify checks signature against most of
 * these fields plus a separate ref.
 */
package com.dalrerio.mail.core.ack

data class AckResponse(
    val requestId: String,
    val recipient: String,
    val level: AckLevel,
    val kind: AckKind,
    val at: Long,
    val comment: String = "",
    val onBehalfOf: String = "",
    val device: String = "",
    val signature: String = ""  // base64 ECDSA over the canonical statement
)
