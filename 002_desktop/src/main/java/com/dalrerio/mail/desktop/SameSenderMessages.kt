package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.MessageSummary

/**
 * Up to 500 messages from this sender, found by a server-side search.
 * Null = lookup failed.
 */
internal suspend fun findSameSenderMessages(
    account: Account,
    summary: MessageSummary,
): List<MessageSummary>? {
    return runCatching {
        // A missing password throws here, so it returns null like any search failure, unlike an
        // empty list, which means no matches.
        val pw = Accounts.password(account.id) ?: error("no password")
        val query = MailQuery(from = summary.fromAddress)
        // Keep only exact (case-insensitive) sender matches from the search results.
        MailEngine.search(account, pw, query, 500, "INBOX")
            .filter { it.fromAddress.equals(summary.fromAddress, ignoreCase = true) }
    }.getOrNull()
}
