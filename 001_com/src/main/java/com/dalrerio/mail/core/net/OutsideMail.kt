package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * A single outside-mail message.
 */
@Serializable
data class OutsideMail(
    val id: String,
    val from: String,
    val to: String,
    val cc: String = "",
    val subject: String,
    val body: String,
    val files: List<NetFile> = emptyList(),
    val askedAt: Long = 0,
    val bcc: String = "",
)
