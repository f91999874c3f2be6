package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import kotlinx.coroutines.CoroutineScope

/**
 * Removes a draft from the Drafts folder, matched by its `Message-ID`. Returns whether that
 * went through; a blank id or a missing Drafts folder counts as success.
 */
internal fun CoroutineScope.deleteServerDraft(messageId: String, account: Account, password: String): Boolean {
    if (messageId.isBlank()) return true
    // Any failure, including borrowing the store, yields false instead of throwing.
    return runCatching {
        val store = MailEngine.borrow(account, password)
        var clean = false
        try {
            val drafts = MailEngine.findSpecial(account.id, store, "\\Drafts", MailEngine.DRAFT_NAMES)
            // With no Drafts folder there is nothing to remove, so the run still counts as clean.
            if (drafts != null) {
                drafts.open(Folder.READ_WRITE)
                try {
                    MailEngine.removeByMessageId(drafts, messageId)
                } finally {
                    // A close error is swallowed so it cannot mark the store unclean.
                    runCatching { drafts.close(false) }
                }
            }
            clean = true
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
    }.isSuccess
}
