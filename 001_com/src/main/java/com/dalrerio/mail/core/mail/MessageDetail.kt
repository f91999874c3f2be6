/*
 * Holds one mail message's headers, text and HTML bodies, attachment lists and optional extras as
 * read-only properties.
 */
package com.dalrerio.mail.core.mail

/**
 * Only the first seven parameters are required; each later one has a default, so callers may omit
 * it, and text and html may both be null.
 */
data class MessageDetail(
    val subject: String,
    val from: String,
    val to: String,
    val date: Long,
    val text: String?,
    val html: String?,
    val attachments: List<String>,
    val attachmentTypes: List<String> = emptyList(),
    val ics: String? = null,
    val attachmentSizes: List<Int> = emptyList(),
    val partial: Boolean = false,
    val messageId: String? = null,
    val fromAddress: String = "",
    val replyTo: String? = null,
    val auth: String? = null,
    val cc: String = "",
    val recipients: List<String> = emptyList(),
    val refHeaders: Map<String, String> = emptyMap(),
    val inlineImages: Map<String, ByteArray> = emptyMap(),
    val shield: String? = null,
)
