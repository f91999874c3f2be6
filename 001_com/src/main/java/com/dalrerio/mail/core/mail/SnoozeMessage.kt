/*
 * Moves one message, found by UID in a named folder, into a fixed Snoozed folder and returns its
 * Message-ID. A pooled store is borrowed, and the source folder is opened read-only just to read
 * that ID. The Snoozed folder is then created if it is missing, and the move runs. Afterwards the
 * store returns to the idle pool only if every step finished.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import jakarta.mail.internet.MimeMessage
import kotlin.collections.ArrayDeque
import org.eclipse.angus.mail.imap.IMAPFolder

fun MailEngine.snooze(account: Account, password: String, from: String, uid: Long): String {
    val store = MailEngine.borrow(account, password)
    var keep = false
    try {
        val src = store.getFolder(from) as IMAPFolder
        src.open(Folder.READ_ONLY)
        // The source folder is closed in finally, so a missing message or Message-ID still
        // releases it before the exception leaves.
        val msgId = try {
            val msg = src.getMessageByUID(uid) ?: throw MessagingException("This message is no longer there.")
            (msg as MimeMessage).messageID
                ?: throw MessagingException("This email can't be snoozed (it has no Message-ID).")
        } finally {
            runCatching { src.close(false) }
        }
        val dest = store.getFolder("Eagle Snoozed")
        if (!dest.exists() && !dest.create(Folder.HOLDS_MESSAGES)) {
            throw MessagingException("Couldn't make a Snoozed folder in ${account.label}.")
        }
        MailEngine.moveFrom(store, from, listOf(uid), dest)
        keep = true
        return msgId
    } finally {
        // keep stays false on any exception, so a failed store is closed rather than pooled.
        val kept = keep && synchronized(MailEngine.idle) {
            val queue = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            // Pool at most two idle connections per account; the rest get closed.
            if (queue.size < 2) {
                queue.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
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
