/*
 * Returns the full name of the account's Trash folder, or null when none is found, using a
 * borrowed store.
 */
package com.dalrerio.mail.core.mail

internal suspend fun mailEngineTrashFolderName(account: Account, password: String): String? {
    val store = MailEngine.borrow(account, password)
    var ok = false
    return try {
        val name = MailEngine.findSpecial(account.id, store, "\\Trash", MailEngine.TRASH_NAMES)?.fullName
        // ok is set only after the lookup succeeds, so a failed lookup closes the store instead of
        // pooling it.
        ok = true
        name
    } finally {
        // Only a store that finished its work goes back to the idle pool.
        val kept = ok && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, java.lang.System.currentTimeMillis()))
                true
            } else false
        }
        if (!kept) runCatching { store.close() }
    }
}
