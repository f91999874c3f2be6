package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the composer content as a draft in the Drafts folder, replacing the copy saved
 * before under [previousId]. Returns the new draft's Message-ID, or null when it could
 * not be saved; failures other than being offline are logged.
 */
internal suspend fun MailEngine.saveDraftToServer(
    account: Account, to: String, cc: String, bcc: String,
    subject: String, text: String, fromAddress: String,
    fromName: String?, password: String, previousId: String?,
): String? = withContext(Dispatchers.IO) {
    runCatching {
        requireUsable(account)
        // The message is built before a store is borrowed, so a failure here leaves no connection
        // to return or close.
        val msg = draftMessage(account, to, cc, bcc, subject, text, fromAddress, fromName)
        val store = borrow(account, password)
        var ok = false
        try {
            // Without a folder flagged as Drafts or matching DRAFT_NAMES, a folder named "Drafts"
            // is used and created if missing.
            val drafts = findSpecial(account.id, store, "\\Drafts", DRAFT_NAMES)
                ?: store.defaultFolder.getFolder("Drafts").also {
                    if (!it.exists()) it.create(Folder.HOLDS_MESSAGES)
                }
            drafts.open(Folder.READ_WRITE)
            try {
                // Append first, then drop the draft it replaces: a failed removal leaves a spare
                // copy rather than ever losing the only one.
                drafts.appendMessages(arrayOf<Message>(msg))
                removeByMessageId(drafts, previousId)
            } finally {
                // Closing without expunge; a close error is swallowed so it cannot undo a draft
                // already appended.
                runCatching { drafts.close(false) }
            }
            ok = true
        } finally {
            // A store that served without error goes back to the idle pool while there is room;
            // otherwise it is closed.
            val kept = ok && synchronized(idle) {
                val queue = idle.getOrPut(account.id) { ArrayDeque() }
                // At most two idle stores are kept per account.
                if (queue.size < 2) {
                    queue.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                    true
                } else {
                    false
                }
            }
            if (!kept) runCatching { store.close() }
        }
        msg.messageID
    }.onFailure {
        // Any failure makes the result null; offline failures are not logged.
        if (!isOffline(it)) ErrorLog.record("Couldn't save the draft to ${account.label}'s Drafts folder", it)
    }.getOrNull()
}
