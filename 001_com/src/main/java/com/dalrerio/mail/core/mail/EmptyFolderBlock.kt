/*
 * Empties one folder by flagging every message deleted and expunging it, and returns the count. It
 * runs on a store borrowed for the call, which goes back to the idle pool only on success.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder

internal fun MailEngine.emptyFolderBlock(account: Account, password: String, full: String): Int {
    requireDelete(account)
    val store = borrow(account, password)
    var ok = false
    try {
        val f = store.getFolder(full)
        // A folder that does not exist counts as zero and is not created.
        val count = if (!f.exists()) 0 else {
            f.open(Folder.READ_WRITE)
            try {
                val all = f.messages
                if (all.isNotEmpty()) {
                    f.setFlags(all, Flags(Flags.Flag.DELETED), true)
                    f.expunge()
                }
                all.size
            } finally {
                // close(false) avoids a second expunge, and a failure here is swallowed so it
                // cannot hide the result.
                runCatching { f.close(false) }
            }
        }
        // This is set only after the work succeeds, so a store that threw is closed rather than
        // pooled.
        ok = true
        return count
    } finally {
        // Keep the store in the idle pool (at most two per account), otherwise close it
        val kept = ok && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else false
        }
        if (!kept) runCatching { store.close() }
    }
}
