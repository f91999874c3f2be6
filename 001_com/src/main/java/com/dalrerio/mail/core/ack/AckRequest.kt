package com.dalrerio.mail.core.ack

/**
 * An acknowledgment request issued with an outbound message.
 */
data class AckRequest(
    val id: String,
    /** The compact machine reference, e.g. "ABC/PROJECT-4F2A". Used in the reply instruction. */
    val ref: String,
    val subject: String,
    val level: AckLevel,
    val due: Long,
    val sentAt: Long,
    val sentBy: String,
    /** The expected-respondents roster — every addressee, internal and external. */
    val recipients: List<AckRecipient>,
    /** Addresses to escalate to; empty when none. */
    val escalateTo: List<String> = emptyList(),
)
