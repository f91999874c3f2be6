package com.dalrerio.mail.core.mail

/**
 * What the reader shows about one message beyond its [summary].
 */
data class MailPeek(
    val summary: MessageSummary,
    val fromAddress: String,
    val replyTo: String?,
    val auth: String?,
    val snippet: String,
    val attachments: List<String>,
    val answered: Boolean = false,
    val unsubscribe: String? = null,
    val oneClick: Boolean = false,
)
