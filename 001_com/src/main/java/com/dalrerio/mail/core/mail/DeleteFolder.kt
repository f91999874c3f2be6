package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import jakarta.mail.UIDFolder
import kotlinx.coroutines.CoroutineScope

/**
 * Deletes a user folder. Its messages are moved to Deleted first, and the number moved is
 * returned. The protected folders, and folders that still hold other folders, are never
 * deleted here.
 */
internal fun CoroutineScope.deleteFolder(account: Account, password: String, full: String): Int {
    MailEngine.requireDelete(account)
    val store = MailEngine.borrow(account, password)
    // Only a run that reaches the end sets this; any exception leaves it false, so the store is
    // closed instead of pooled.
    var clean = false
    try {
        val folder = store.getFolder(full)
        if (!folder.exists()) {
            clean = true
            return 0
        }
        if (MailEngine.isProtected(folder)) {
            throw MessagingException("The inbox and the Sent, Drafts, Deleted, Junk and Archive folders can't be deleted.")
        }
        // If listing the child folders fails, the folder is treated as having none.
        if (runCatching { folder.list().isNotEmpty() }.getOrDefault(false)) {
            throw MessagingException("Delete or move the folders inside it first.")
        }

        val moved = if (folder.type and Folder.HOLDS_MESSAGES != 0) {
            folder.open(Folder.READ_ONLY)
            // This cast assumes the store's folders implement UIDFolder; otherwise it throws
            // ClassCastException.
            val uidFolder = folder as UIDFolder
            // UIDs stay valid after the folder is closed, unlike message numbers.
            val uids = folder.messages.map { uidFolder.getUID(it) }
            folder.close(false)
            // An empty folder needs no Deleted folder.
            if (uids.isEmpty()) 0
            else {
                val trash = MailEngine.findSpecial(account.id, store, "\\Trash", MailEngine.TRASH_NAMES)
                    ?: throw MessagingException("This account has no Deleted folder to keep the mail in.")
                MailEngine.moveFrom(store, full, uids, trash)
            }
        } else 0

        // The delete is not recursive; a false result counts as a failure.
        if (!folder.delete(false)) {
            throw MessagingException("The server would not delete the folder.")
        }
        // The folder is already gone, so a failed unsubscribe is ignored.
        runCatching { folder.setSubscribed(false) }
        clean = true
        return moved
    } finally {
        // After a clean run the store goes back to the idle pool (at most two per account); otherwise it is closed.
        val kept = clean && synchronized(MailEngine.idle) {
            val queue = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (queue.size < 2) {
                queue.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else false
        }
        if (!kept) runCatching { store.close() }
    }
}
