package com.dalrerio.mail.core.mail

import kotlin.collections.ArrayDeque
import org.eclipse.angus.mail.imap.IMAPStore

/** Park a connected store in the bounded idle pool; returns false when the pool is full. */
internal fun keepIdle(account: Account, store: IMAPStore, password: String): Boolean {
    // The shared pool is reached from several IO threads.
    synchronized(MailEngine.idle) {
        val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
        // At most two idle stores per account; on false the caller must close the store itself.
        if (q.size < 2) {
            q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
            return true
        }
        return false
    }
}

/** Close a store without letting a close error mask anything. */
internal fun closeStore(store: IMAPStore) {
    runCatching { store.close() }
}
