/*
 * Copies a message's full RFC822 bytes, found by UID, from a folder opened read-only. Messages
 * larger than maxBytes are rejected before copying. The folder is closed on every path. Any error
 * closes the borrowed store and is rethrown; on success the store goes back to the idle pool
 * unless that is full.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import jakarta.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** Raw RFC822 bytes of a message by UID (for forwarding), size-capped. */
internal suspend fun MailEngine.raw(
    account: Account, password: String, folderName: String, uid: Long,
    maxBytes: Int,
): ByteArray = withContext(Dispatchers.IO) {
    val store = borrow(account, password)
    val data = try {
        val folder = store.getFolder(folderName).apply { open(Folder.READ_ONLY) }
        try {
            // A null result means no message has that UID in this folder any more.
            val message = (folder as UIDFolder).getMessageByUID(uid)
                ?: throw MessagingException("This message is no longer in that folder.")
            if (message.size > maxBytes) {
                // The MB figure uses integer division: maxBytes 25_000_000 shows 25, 1_500_000
                // shows 1.
                throw MessagingException("This email is too big to forward (over ${maxBytes / 1_000_000} MB).")
            }
            ByteArrayOutputStream().also { message.writeTo(it) }.toByteArray()
        } finally {
            // Passing false closes without expunging, and a close error cannot replace the result
            // or the original exception.
            runCatching { folder.close(false) }
        }
    } catch (t: Throwable) {
        closeStore(store)
        throw t
    }
    // The pool keeps at most two stores per account; a third is closed here.
    if (!keepIdle(account, store, password)) closeStore(store)
    data
}
