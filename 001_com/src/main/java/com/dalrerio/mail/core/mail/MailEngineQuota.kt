/*
 * Reads an account's mailbox storage usage and limit over IMAP. A store is borrowed first. The
 * INBOX quota is queried, then the root quota if that fails, and the first STORAGE resource is
 * chosen. On an error the store is closed and the error rethrown; otherwise the store is parked
 * for reuse, or closed if the pool is full.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Quota
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Storage quota (STORAGE resource) of INBOX, falling back to the root quota; null when unavailable. */
suspend fun MailEngine.quota(account: Account, password: String): MailEngine.MailboxQuota? =
    withContext(Dispatchers.IO) {
        val store = borrow(account, password)
        val result = try {
            // Each query's failure becomes null, so a failed INBOX query falls through to the
            // second query instead of aborting.
            val q = runCatching { store.getQuota("INBOX") }.getOrNull()
                ?: runCatching { store.getQuota("") }.getOrNull()
            // Resources of all returned quotas are merged, and the first STORAGE entry wins; none
            // yields null.
            q?.asSequence()
                ?.flatMap { (it.resources ?: emptyArray<Quota.Resource>()).asSequence() }
                ?.firstOrNull { it.name.equals("STORAGE", ignoreCase = true) }
                ?.let { MailEngine.MailboxQuota(it.usage, it.limit) }
        } catch (t: Throwable) {
            closeStore(store)
            throw t
        }
        if (!keepIdle(account, store, password)) closeStore(store)
        result
    }
