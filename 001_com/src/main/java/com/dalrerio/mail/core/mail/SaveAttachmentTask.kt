package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import jakarta.mail.UIDFolder
import java.io.OutputStream
import kotlin.collections.ArrayDeque

/** Stream an attachment's decoded bytes to [out]; returns the byte count, throws [MessagingException] if it can't be found. */
suspend fun saveAttachmentTask(
    account: Account,
    password: String,
    folderName: String,
    uid: Long,
    index: Int,
    out: OutputStream,
): Long {
    val store = MailEngine.borrow(account, password)
    // Set only after the copy finishes, so any exception leaves it false and the store is closed
    // instead of pooled.
    var healthy = false
    try {
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            val m = (folder as UIDFolder).getMessageByUID(uid) ?: throw MessagingException("This message is no longer in that folder.")
            val part = MailEngine.findAttachment(m, index) ?: throw MessagingException("That attachment wasn't found.")
            val n = part.inputStream.use { it.copyTo(out) }
            healthy = true
            return n
        } finally {
            // Close errors are swallowed so they can't replace the result or the original
            // exception; false means nothing is expunged.
            runCatching { folder.close(false) }
        }
    } finally {
        // A healthy store goes back to the idle pool (at most 2 per account); otherwise it is closed.
        val kept = healthy && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else {
                false
            }
        }
        // Reached when the copy failed or the account already has two idle stores.
        if (!kept) runCatching { store.close() }
    }
}
