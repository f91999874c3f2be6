package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.search.FlagTerm

/** Mark everything unread in the inbox read. Returns how many were flipped. */
internal suspend fun markAllRead(account: Account, password: String): Int {
    val store = MailEngine.borrow(account, password)
    return try {
        val inbox = store.getFolder("INBOX").also { it.open(Folder.READ_WRITE) }
        try {
            // FlagTerm with false matches messages whose SEEN flag is not set.
            val unread = inbox.search(
                FlagTerm(Flags(Flags.Flag.SEEN), false),
            )
            // With nothing unread the server is not asked to set flags, and zero is returned.
            if (unread.isNotEmpty()) {
                inbox.setFlags(unread, Flags(Flags.Flag.SEEN), true)
            }
            unread.size
        } finally {
            runCatching { inbox.close(false) }
        }
    } catch (t: Throwable) {
        // A store that failed is closed and rethrown, never pooled.
        runCatching { store.close() }
        throw t
    }.also {
        // Return the connection to the idle pool if it has room, otherwise close it.
        val kept = synchronized(MailEngine.idle) {
            val queue = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            // The idle pool keeps at most two connections per account.
            if (queue.size < 2) {
                queue.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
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
