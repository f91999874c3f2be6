package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.UIDFolder
import jakarta.mail.internet.MimeMessage
import kotlin.collections.ArrayDeque

/**
 * The application text of the message with [uid] in [folderName], read after
 * fetching it with [MailEngine.OPEN_PROFILE]. The folder is opened read-only.
 *
 * Returns null when the uid names no MIME message.
 */
internal suspend fun applicationText(
    account: Account,
    password: String,
    folderName: String,
    uid: Long,
): String? {
    val store = MailEngine.borrow(account, password)
    // Unlike alreadySent, errors here reach the caller; ok only decides whether the store is
    // pooled.
    var ok = false
    try {
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            // A folder without UID support throws here. A missing uid or a non-MIME message is an
            // ordinary null, so the store is still pooled.
            val m = (folder as UIDFolder).getMessageByUID(uid) as? MimeMessage
                ?: run { ok = true; return null }
            folder.fetch(arrayOf<Message>(m), MailEngine.OPEN_PROFILE)
            return MailEngine.applicationTextOf(m).also { ok = true }
        } finally { runCatching { folder.close(false) } }
    } finally {
        // A store used without error goes back to the pool (at most two per account); otherwise it is closed.
        val keep = ok && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) { q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis())); true } else false
        }
        if (!keep) runCatching { store.close() }
    }
}
