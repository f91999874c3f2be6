/*
 * Holds one mail record for kotlinx.serialization; id, from, to, subject, body and sentAt are
 * required, and every other field defaults to an empty string, an empty list or zero.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * Because those fields have defaults, decoding still succeeds when their keys are missing from the
 * input.
 */
@Serializable
data class NetMail(
    val id: String,
    val from: String,
    val to: String,
    val subject: String,
    val body: String,
    val sentAt: Long,
    val files: List<NetFile> = emptyList(),
    val forwardOf: String = "",
    val ref: String = "",
    val ack: String = "",
    val importance: Int = 0,
    val cc: String = "",
    val bcc: String = "",
    val asGroup: String = "",
    val approval: String = "",
    val handover: String = ""
)
