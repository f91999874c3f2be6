package com.dalrerio.mail.core.mail

/** A problem attributed to a specific account. */
data class AccountError(
    val accountId: String,
    val accountLabel: String,
    val message: String,
)
