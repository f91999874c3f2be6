/*
 * Finds INBOX messages newer than a previous Mark and returns their summaries with a fresh Mark
 * holding the UID validity and highest UID. INBOX is opened read-only and closed before the store
 * is pooled or closed.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import org.eclipse.angus.mail.imap.IMAPFolder

internal suspend fun newMail(account: Account, password: String, since: MailEngine.Mark?): Pair<List<MessageSummary>, MailEngine.Mark> {
    val store = MailEngine.borrow(account, password); var ok = false
    try {
        val inbox = store.getFolder("INBOX"); inbox.open(Folder.READ_ONLY)
        try {
            val f = inbox as IMAPFolder
            val validity = f.uidValidity
            val count = f.messageCount
            val newest = if (count == 0) 0L else f.getUID(f.getMessage(count))
            // No mark, a changed validity or nothing newer returns no messages; e.g.
            // since=(7,120), validity 7, newest 118 gives Mark(7,120), while validity 8 gives
            // Mark(8,118).
            return if (since == null || since.validity != validity || since.lastUid >= newest) {
                emptyList<MessageSummary>() to MailEngine.Mark(validity, if (since != null && since.validity == validity) maxOf(newest, since.lastUid) else newest)
            } else {
                // Takes UIDs from lastUid+1 to the end, keeps at most the newest 50, and the later
                // filter drops any summary at or below lastUid.
                val msgs = f.getMessagesByUID(since.lastUid + 1, -1L).filterNotNull().takeLast(50).toTypedArray()
                MailEngine.summaries(account, inbox, msgs).filter { it.uid > since.lastUid } to
                        MailEngine.Mark(validity, newest)
            }.also { ok = true }
        } finally { runCatching { inbox.close(false) } }
    } finally {
        // Park a healthy store in the per-account idle pool (max 2), otherwise close it.
        val kept = ok && synchronized(MailEngine.idle) {
            val dq = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (dq.size < 2) { dq.addLast(MailEngine.Idle(store, password, System.currentTimeMillis())); true } else false
        }
        if (!kept) runCatching { store.close() }
    }
}
