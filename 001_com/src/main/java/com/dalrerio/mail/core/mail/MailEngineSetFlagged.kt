/*
 * Sets or clears the IMAP \Flagged flag on messages in one folder, found by UID. It uses a store
 * from borrow, which goes back to the idle pool only after success.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import org.eclipse.angus.mail.imap.IMAPFolder

/** Star/unstar messages by UID — the `\Flagged` flag. */
suspend fun MailEngine.setFlagged(
    uids: List<Long>, account: Account, password: String, from: String, on: Boolean
): Int {
    if (uids.isEmpty()) return 0
    val store = borrow(account, password)
    var ok = false
    try {
        val folder = store.getFolder(from)
        folder.open(Folder.READ_WRITE)
        val n = try {
            folder as IMAPFolder
            // Unknown UIDs come back null and are dropped, so for UIDs [5, 9] with only 5 present
            // the result is 1.
            val msgs = folder.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            if (msgs.isNotEmpty()) folder.setFlags(msgs, Flags(Flags.Flag.FLAGGED), on)
            msgs.size
        } finally {
            // Passing false means nothing is expunged; close errors are swallowed so they never
            // replace the result or a thrown exception.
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
