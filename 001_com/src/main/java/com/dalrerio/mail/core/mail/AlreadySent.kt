package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.search.HeaderTerm
import kotlin.collections.ArrayDeque

/**
 * Whether a copy of [messageId] already sits in the account's **Sent folder**.
 *
 * Any error along the way (connecting, opening, searching) resolves to
 * **`false`**, the same answer as "no copy found".
 *
 * A blank id can never be found, so it is never "already sent".
 */
internal suspend fun alreadySent(
    messageId: String,
    account: Account,
    password: String,
): Boolean {
    // Without an id there is nothing to look for.
    if (messageId.isBlank()) return false
    return runCatching {
        val store = MailEngine.borrow(account, password)
        // Stays false until a search finishes or no Sent folder exists; only then does the store
        // return to the pool.
        var ok = false
        try {
            // A missing Sent folder is an ordinary answer, so the store is still pooled and false
            // is returned.
            val sent = MailEngine.findSpecial(account.id, store, "\\Sent", MailEngine.SENT_NAMES)
                ?: run { ok = true; return@runCatching false }
            sent.open(Folder.READ_ONLY)
            try {
                sent.search(HeaderTerm("Message-ID", messageId)).isNotEmpty().also { ok = true }
            } finally {
                // A failing close is ignored so it can't replace the search result.
                runCatching { sent.close(false) }
            }
        } finally {
            // A store used without error goes back to the pool (at most two per account); otherwise it is closed.
            val keep = ok && synchronized(MailEngine.idle) {
                val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
                if (q.size < 2) { q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis())); true } else false
            }
            if (!keep) runCatching { store.close() }
        }
    }.getOrDefault(false)   // any error reads as "not sent"
}
