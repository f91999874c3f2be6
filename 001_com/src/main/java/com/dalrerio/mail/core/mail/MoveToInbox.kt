/*
 * Moves the messages with the given UIDs from folder `from` into INBOX using a store borrowed from
 * MailEngine, and returns the count that moveFrom reports.
 */
package com.dalrerio.mail.core.mail

internal suspend fun moveToInbox(account: Account, password: String, from: String, uids: List<Long>): Int {
    val store = MailEngine.borrow(account, password)
    var ok = false
    try {
        val inbox = store.getFolder("INBOX")
        val n = MailEngine.moveFrom(store, from, uids, inbox)
        // Set only after moveFrom returns, so a store whose move threw is closed rather than
        // reused.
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
