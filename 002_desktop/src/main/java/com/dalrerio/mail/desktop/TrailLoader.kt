package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MailQuery
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Searches every account for the searched text and stores the hits sorted by date.
 * Accounts without a password, or whose search fails, contribute nothing.
 */
internal suspend fun loadTrail(
    busy: MutableState<Boolean>,
    searched: MutableState<String>,
    mails: MutableState<List<MessageSummary>>,
) {
    busy.value = true
    val found = withContext(Dispatchers.IO) {
        Accounts.all().flatMap { acc ->
            val pw = runCatching { Accounts.password(acc.id) }.getOrNull() ?: return@flatMap emptyList<MessageSummary>()
            // One failing account yields no hits rather than aborting the whole search.
            runCatching {
                // Capped at 50 per account; three accounts give at most 150.
                MailEngine.search(acc, pw, MailQuery(listOf(searched.value)), 50)
            }.getOrDefault(emptyList())
        }.sortedBy { it.date }
    }
    // Set back on the caller's dispatcher, after the IO work finishes.
    mails.value = found
    busy.value = false
}
