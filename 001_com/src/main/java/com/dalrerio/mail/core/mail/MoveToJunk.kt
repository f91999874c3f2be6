/*
 * Moves the given UIDs from folder `from` into the account's junk folder and returns moveFrom's
 * count, then pools or closes the borrowed store.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder

internal suspend fun moveToJunk(account: Account, password: String, from: String, uids: List<Long>): Int {
    val store = MailEngine.borrow(account, password)
    var ok = false
    try {
        // When findSpecial finds nothing, falls back to a folder literally named Junk, creating it
        // to hold messages if it does not exist yet.
        val junk = MailEngine.findSpecial(account.id, store, "\\Junk", MailEngine.JUNK_NAMES)
            ?: store.getFolder("Junk").also { if (!it.exists()) it.create(Folder.HOLDS_MESSAGES) }
        val n = MailEngine.moveFrom(store, from, uids, junk)
        ok = true
        return n
    } finally {
        // Park a healthy store in the per-account idle pool (max 2), otherwise close it.
        val kept = ok && synchronized(MailEngine.idle) {
            val dq = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (dq.size < 2) { dq.addLast(MailEngine.Idle(store, password, System.currentTimeMillis())); true } else false
        }
        if (!kept) runCatching { store.close() }
    }
}
