/*
 * Moves the messages with the given UIDs from folder from into the account's Trash folder and
 * returns the count that moveFrom gives.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.MessagingException

internal suspend fun mailEngineTrash(
    uids: List<Long>,
    account: Account,
    password: String,
    from: String,
): Int {
    // An empty list returns 0 before the delete check and before any store is borrowed.
    if (uids.isEmpty()) return 0
    MailEngine.requireDelete(account)
    val store = MailEngine.borrow(account, password)
    var ok = false
    return try {
        val trashFolder = MailEngine.findSpecial(account.id, store, "\\Trash", MailEngine.TRASH_NAMES)
            ?: throw MessagingException("No Trash folder found in ${account.label}, so nothing was deleted.")
        MailEngine.moveFrom(store, from, uids, trashFolder).also { ok = true }
    } finally {
        // Only a store that finished its work goes back to the idle pool.
        val kept = ok && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            // A store is pooled only while fewer than two wait for this account.
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, java.lang.System.currentTimeMillis()))
                true
            } else false
        }
        if (!kept) runCatching { store.close() }
    }
}
