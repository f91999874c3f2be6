package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary
import java.util.Locale

/** A sweep plan for a sender — which of their mails to act on. */
object Sweep {
    enum class Choice(val label: String) {
        ALL_FROM_SENDER("Every mail from this sender"),
        KEEP_LATEST("All but the latest from this sender"),
        OLDER_THAN_10_DAYS("Mail from this sender older than 10 days"),
    }

    /**
     * The sender's mails that the choice covers, newest first.
     */
    fun plan(
        list: List<MessageSummary>,
        sender: String,
        choice: Choice,
        now: Long = System.currentTimeMillis(),
    ): List<MessageSummary> {
        // Only the sender is trimmed and lowercased; fromAddress is compared as stored.
        val from = list
            .filter { it.fromAddress == sender.trim().lowercase(Locale.ROOT) }
            .sortedByDescending { it.date }
        return when (choice) {
            Choice.ALL_FROM_SENDER -> from
            // The list is newest first, so this keeps the newest; zero or one mail gives none.
            Choice.KEEP_LATEST -> from.drop(1)
            // Strictly older: a mail exactly 10 days old is left out.
            Choice.OLDER_THAN_10_DAYS -> from.filter { now - it.date > 10 * DAY }
        }
    }

    private const val DAY = 24L * 60 * 60 * 1000
}
