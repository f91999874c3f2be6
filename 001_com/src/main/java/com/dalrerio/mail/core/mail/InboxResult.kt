package com.dalrerio.mail.core.mail

/** Messages plus per-account failures. */
data class InboxResult(val messages: List<MessageSummary>, val errors: List<AccountError>)
