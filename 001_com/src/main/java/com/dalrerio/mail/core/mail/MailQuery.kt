package com.dalrerio.mail.core.mail

/**
 * A parsed search: free words plus optional sender and date bounds.
 */
data class MailQuery(
    val words: List<String> = emptyList(),
    val from: String? = null,
    val after: Long? = null,
    val before: Long? = null,
)
