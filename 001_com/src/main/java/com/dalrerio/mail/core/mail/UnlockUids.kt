package com.dalrerio.mail.core.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Releases messages from the "Eagle Locked" folder back to the inbox by UID.
 * Returns the number of messages moved.
 */
internal suspend fun MailEngine.unlock(
    uids: List<Long>,
    account: Account,
    password: String
): Int = withContext(Dispatchers.IO) {
    // An empty list returns 0 before any store is borrowed.
    if (uids.isEmpty()) return@withContext 0
    val store = MailEngine.borrow(account, password)
    var ok = false
    try {
        // A missing folder counts as zero moved, not an error.
        val n = if (store.getFolder("Eagle Locked").exists()) MailEngine.moveFrom(
            store,
            "Eagle Locked",
            uids,
            store.getFolder("INBOX")
        ) else 0
        // Only reached without an exception; a failed move closes the store instead of pooling it.
        ok = true
        n
    } finally {
        // Hand the store back to the idle pool (at most two per account), otherwise close it.
        val kept = ok && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else {
                false
            }
        }
        if (!kept) {
            runCatching { store.close() }
        }
    }
}
