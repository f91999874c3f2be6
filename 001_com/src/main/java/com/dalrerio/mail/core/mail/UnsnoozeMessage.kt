package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.search.HeaderTerm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.angus.mail.imap.IMAPFolder

/**
 * Tries to find the snoozed copy in the "Eagle Snoozed" folder by Message-ID,
 * marks it unseen, and moves it back to INBOX. Returns true if a
 * matching message was restored.
 */
suspend fun MailEngine.unsnooze(
    account: Account,
    password: String,
    messageId: String
): Boolean = withContext(Dispatchers.IO) {
    val store = MailEngine.borrow(account, password)
    var ok = false
    try {
        val snoozeFolder = store.getFolder("Eagle Snoozed") as IMAPFolder
        // Early returns still run the outer finally; setting ok first lets the store be pooled.
        if (!snoozeFolder.exists()) return@withContext false.also { ok = true }
        snoozeFolder.open(Folder.READ_WRITE)
        val uids = try {
            val hits = snoozeFolder.search(HeaderTerm("Message-ID", messageId))
            if (hits.isEmpty()) return@withContext false.also { ok = true }
            // Clear \Seen before moving so it lands as fresh mail.
            snoozeFolder.setFlags(hits, Flags(Flags.Flag.SEEN), false)
            // Keep UIDs, not Message objects, because the folder is closed before the move below.
            hits.map { snoozeFolder.getUID(it) }
        } finally {
            // close(false) skips expunge; runCatching keeps a failed close from replacing the
            // search outcome.
            runCatching { snoozeFolder.close(false) }
        }
        val moved = MailEngine.moveFrom(store, "Eagle Snoozed", uids, store.getFolder("INBOX"))
        ok = true
        // True only when at least one message actually moved back.
        moved > 0
    } finally {
        // Hand the store back to the idle pool (at most two per account), otherwise close it.
        val kept = ok && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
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
