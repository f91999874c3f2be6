package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.OutgoingAttachment

/**
 * Pre-filled contents of a mail to compose.
 */
data class Draft(
    val accountId: String? = null,
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val templateId: String? = null,
    val netForwardOf: String = "",
    val cc: String = "",
    val bcc: String = "",
    val inReplyTo: String = "",
    val savedId: String = "",
    val ref: String = "",
    val forward: Boolean = false,
    val files: List<OutgoingAttachment> = emptyList(),
    val sendAs: String = "",
    val netAsGroup: String = "",
    val headers: Map<String, String> = emptyMap(),
    // Shown as the compose page's first status line, such as a forward's file that could not be fetched.
    val note: String = "",
)
