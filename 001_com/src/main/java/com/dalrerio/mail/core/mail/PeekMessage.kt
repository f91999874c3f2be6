package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import jakarta.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches one message's detail **read-only**. The folder is opened read-only, so looking at a mail this
 * way doesn't set IMAP `\Seen`. On success the borrowed store goes back to the idle pool (or is closed
 * if the pool is full); on failure it is closed.
 */
internal suspend fun MailEngine.peek(
    account: Account, password: String, folderName: String, uid: Long,
): MailPeek = withContext(Dispatchers.IO) {
    val store = borrow(account, password)
    val result = try {
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)              // read-only: looking never sets \Seen
        try {
            val uids = folder as UIDFolder
            val m = uids.getMessageByUID(uid)
                ?: throw MessagingException("That message is no longer there.")
            // Fetches PEEK_PROFILE in one batch before toPeek reads the message.
            folder.fetch(arrayOf(m), PEEK_PROFILE)
            m.toPeek(account, uids, folder.fullName)
        } finally {
            // false means nothing is expunged; a failing close must not replace the result or the
            // original exception.
            runCatching { folder.close(false) }
        }
    } catch (e: Throwable) {
        // On any failure the store is closed, never returned to the pool.
        runCatching { store.close() }; throw e
    }
    // Keep at most two idle connections per account; close the store if the pool is full.
    val kept = synchronized(idle) {
        val q = idle.getOrPut(account.id) { ArrayDeque() }
        if (q.size < 2) {
            q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
            true
        } else {
            false
        }
    }
    // Closed outside the lock so a slow close doesn't hold idle.
    if (!kept) runCatching { store.close() }
    result
}
