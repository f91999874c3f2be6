package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MailEngine.recent(
    account: Account, password: String, folderName: String, offset: Int, limit: Int,
): List<MessageSummary> = withContext(Dispatchers.IO) {
    withStore(account, password) { store ->
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            val count = folder.messageCount
            if (count == 0) return@withStore emptyList()
            // Offset of 0 means "the newest page" → the top `limit` messages. Each next page steps
            // back by `limit`. Sequence numbers are oldest-first, so the window ends at
            // `count - offset` and reaches back `limit` messages. Clamp so `lo` never drops below
            // the oldest message.
            val hi = count - offset
            // An offset at or past the message count leaves nothing to read.
            if (hi < 1) return@withStore emptyList()
            // With 100 messages and limit 20: offset 0 reads 81..100, offset 20 reads 61..80,
            // offset 90 reads 1..10.
            val lo = maxOf(1, hi - limit + 1)
            summaries(account, folder, folder.getMessages(lo, hi))
        } finally {
            runCatching { folder.close(false) }
        }
    }
}
