package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the most recent mail of the account's inbox - the headers alone, no
 * body. Returns at most [limit], newest first, and only those received
 * (or, lacking that date, sent) after [since].
 */
internal suspend fun MailEngine.scan(account: Account, password: String, limit: Int, since: Long): List<MailPeek> =
    withContext(Dispatchers.IO) {
        val store = borrow(account, password)
        // Failures are not caught here; they reach the caller after the store is closed.
        var ok = false
        val result = try {
            val inbox = store.getFolder("INBOX")
            inbox.open(Folder.READ_ONLY)
            val peeks = try {
                val total = inbox.messageCount
                if (total == 0) emptyList() else {
                    // Message numbers start at 1: with 50 messages and limit 10, numbers 41..50
                    // are read.
                    val start = maxOf(1, total - limit + 1)
                    val recent = inbox.getMessages(start, total)
                    inbox.fetch(recent, PEEK_PROFILE)
                    val uids = inbox as UIDFolder
                    // A message with neither date counts as time 0 and is dropped for any
                    // non-negative since; reversing puts the highest message number first.
                    recent
                        .filter { (it.receivedDate ?: it.sentDate)?.time ?: 0L > since }
                        .reversed()
                        .map { it.toPeek(account, uids, "INBOX") }
                }
            } finally {
                runCatching { inbox.close(false) }
            }
            ok = true
            peeks
        } finally {
            // A store that served without error goes back to the idle pool while there is room;
            // otherwise it is closed.
            val kept = ok && synchronized(idle) {
                val queue = idle.getOrPut(account.id) { ArrayDeque() }
                if (queue.size < 2) {
                    queue.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                    true
                } else {
                    false
                }
            }
            if (!kept) runCatching { store.close() }
        }
        result
    }
