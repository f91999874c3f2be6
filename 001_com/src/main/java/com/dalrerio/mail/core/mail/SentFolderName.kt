package com.dalrerio.mail.core.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The account's Sent folder full name, or null when none is found.
 */
suspend fun MailEngine.sentFolderName(account: Account, password: String): String? = withContext(Dispatchers.IO) {
    val store = MailEngine.borrow(account, password)
    // Stays false if the lookup throws, so a possibly broken store is closed instead of pooled.
    var ready = false
    try {
        val name = MailEngine.findSpecial(account.id, store, "\\Sent", MailEngine.SENT_NAMES)?.fullName
        ready = true
        name
    } finally {
        // Return the store to the idle pool (at most 2 per account); close it otherwise.
        if (!ready || !synchronized(MailEngine.idle) {
                // Each pooled entry keeps the password and the time it was returned.
                val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
                if (q.size < 2) {
                    q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                    true
                } else false
            }) runCatching { store.close() }
    }
}
