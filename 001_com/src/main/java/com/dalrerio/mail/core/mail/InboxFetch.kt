package com.dalrerio.mail.core.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Result of a multi-account inbox fetch: messages from the accounts that
 * worked plus one [AccountError] per account that didn't, so a
 * single failing account never blanks the whole inbox.
 */
suspend fun MailEngine.fetchInbox(
    accounts: List<Account>,
    passwordOf: (String) -> String?,
    limit: Int,
): InboxResult = coroutineScope {
    // Each account IMAPs concurrently; one bad account must not take the rest
    // down with it, so failures are captured per-account instead of aborting.
    val results = accounts.map { account ->
        async(Dispatchers.IO) {
            // runCatching turns any failure, including a missing password, into this account's
            // result, so the other accounts still load.
            account to runCatching {
                val password = passwordOf(account.id) ?: error("No password saved")
                MailEngine.recent(account, password, limit)
            }
        }
    }.awaitAll()
    // Messages from all accounts are merged newest first; errors follow the order of the accounts
    // list.
    InboxResult(
        messages = results
            .flatMap { (_, ok) -> ok.getOrDefault(emptyList()) }
            .sortedByDescending { it.date },
        errors = results.mapNotNull { (account, r) ->
            r.exceptionOrNull()?.let {
                AccountError(account.id, account.label, MailEngine.describe(it))
            }
        },
    )
}
