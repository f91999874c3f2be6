/*
 * Marks messages in one folder read or unread by setting or clearing the IMAP \Seen flag on the
 * given UIDs, through a store from borrow.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import org.eclipse.angus.mail.imap.IMAPFolder

/** Mark messages read/unread by UID. */
suspend fun MailEngine.setSeen(
    uids: List<Long>, account: Account, password: String, from: String, seen: Boolean
): Int {
    if (uids.isEmpty()) return 0
    val store = borrow(account, password)
    var ok = false
    try {
        val folder = store.getFolder(from)
        folder.open(Folder.READ_WRITE)
        val n = try {
            folder as IMAPFolder
            // getMessagesByUID yields null for UIDs not in the folder; these are skipped, so the
            // returned count can be below uids.size.
            val msgs = folder.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) folder.setFlags(msgs, Flags(Flags.Flag.SEEN), seen)
            msgs.size
        } finally {
            runCatching { folder.close(false) }
        }
        ok = true
        return n
    } finally {
        // Return the store to the idle pool (at most 2 per account); close it otherwise.
        val kept = ok && synchronized(idle) {
            val q = idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else {
                false
            }
        }
        if (!kept) runCatching { store.close() }
    }
}
