package com.dalrerio.mail.core.mail

/**
 * A lightweight view of one message resolved against its account — what the
 * message list renders.
 *
 * The first seven fields are always supplied. The rest carry defaults, so call
 * sites that only know the basic header fields can leave them out.
 *
 * [size], [hasAttachments] and [importance] (0 = unset) feed the list row's
 * details, sort and attachment indicator.
 */
data class MessageSummary(
    val accountId: String,
    val accountLabel: String,
    val uid: Long,
    val from: String,
    val subject: String,
    val date: Long,
    val seen: Boolean,
    /** The provider folder this row came from (defaults to INBOX). */
    val folder: String = "INBOX",
    /** Whether the message carries the flagged marker. */
    val flagged: Boolean = false,
    /** Bare `addr-spec` of the sender. */
    val fromAddress: String = "",
    /** Recipient mailboxes of the message; empty when not known. */
    val recipients: List<String> = emptyList(),
    /** A status verdict for the message, or null when none is known. */
    val status: String? = null,
    /** The bare `Message-ID`. */
    val messageId: String = "",
    /** The full message size in bytes; 0 when the server didn't report it. */
    val size: Int = 0,
    /** True when the message is known to carry attachments. */
    val hasAttachments: Boolean = false,
    /** Ids of the thread(s) this message belongs to; empty when not known. */
    val threadIds: List<String> = emptyList(),
    /** True when the message is marked as bulk mail. */
    val bulk: Boolean = false,
    /** The message's importance level; 0 when unset. */
    val importance: Int = 0,
    /** The shield verdict for this message, or null when none is known. */
    val shield: String? = null,
)
