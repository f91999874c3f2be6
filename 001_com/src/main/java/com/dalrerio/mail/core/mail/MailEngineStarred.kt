/*
 * Gathers flagged messages for an account from the folders picked by MailEngine.searchFolders,
 * newest first and capped at limit. Each folder is opened read-only and closed again, and the
 * borrowed store is parked in the idle pool or closed.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.search.FlagTerm

suspend fun MailEngine.starred(account: Account, password: String, limit: Int): List<MessageSummary> {
    val store = MailEngine.borrow(account, password)
    var ok = false
    return try {
        val allMail = MailEngine.findSpecial(account.id, store, "\\All", emptyList())
        MailEngine.searchFolders(account, store, allMail)
            .flatMap { folder ->
                folder.open(Folder.READ_ONLY)
                try {
                    // Each folder yields at most limit matches from the end of its search result.
                    // With limit 10 and three folders, up to 30 summaries are merged, sorted by
                    // date and cut back to 10.
                    folder.search(FlagTerm(Flags(Flags.Flag.FLAGGED), true)).takeLast(limit)
                        .let { MailEngine.summaries(account, folder, it.toTypedArray()) }
                } finally {
                    runCatching { folder.close(false) }
                }
            }
            .sortedByDescending { it.date }
            .take(limit)
            .also { ok = true }
    } finally {
        // Only a store that finished its work goes back to the idle pool.
        val kept = ok && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else false
        }
        if (!kept) runCatching { store.close() }
    }
}
