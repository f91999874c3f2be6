/*
 * Borrows a store, finds the Sent folder and turns the To and Cc addresses of its newest messages
 * into lowercase address and display-name pairs. The folder is opened read-only and closed in a
 * finally block. The store is pooled only after a successful run and closed otherwise.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.FetchProfile
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.internet.InternetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mines the user's Sent folder for outbound recipients. Returns
 * (lowercase address, display name) pairs from the most recent
 * [limit] messages.
 */
suspend fun MailEngine.sentRecipients(account: Account, password: String, limit: Int): List<Pair<String, String>> = withContext(Dispatchers.IO) {
    val store = borrow(account, password)
    var ready = false
    try {
        // With no Sent folder, ready is still set so the unused store is pooled rather than
        // closed.
        val sent = findSpecial(account.id, store, "\\Sent", SENT_NAMES) ?: return@withContext emptyList<Pair<String, String>>().also { ready = true }
        sent.open(Folder.READ_ONLY)
        val out = try {
            val total = sent.messageCount
            if (total == 0) emptyList()
            else {
                // Keeps the newest limit messages: total 50 and limit 20 give start 31, so
                // messages 31 to 50; a larger limit is clamped to 1.
                val start = maxOf(1, total - limit + 1)
                val msgs = sent.getMessages(start, total)
                // Envelope prefetch loads recipient headers for the whole batch at once.
                val fp = FetchProfile().apply { add(FetchProfile.Item.ENVELOPE) }
                sent.fetch(msgs, fp)
                msgs.flatMap { m ->
                    listOfNotNull(m.getRecipients(Message.RecipientType.TO), m.getRecipients(Message.RecipientType.CC))
                        .flatMap { it.toList() }
                }
                    .mapNotNull { it as? InternetAddress }
                    .mapNotNull { a -> a.address?.lowercase()?.let { it to (a.personal ?: "") } }
            }
        } finally {
            runCatching { sent.close(false) }
        }
        ready = true
        out
    } finally {
        // Return the store to the idle pool (at most 2 per account); close it otherwise.
        if (!ready || !synchronized(idle) {
                val q = idle.getOrPut(account.id) { ArrayDeque() }
                if (q.size < 2) {
                    q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                    true
                } else false
            }) runCatching { store.close() }
    }
}
