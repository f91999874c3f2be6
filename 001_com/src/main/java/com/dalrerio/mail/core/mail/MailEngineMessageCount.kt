package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Total number of messages in the folder, or 0 if it can't be read.
internal suspend fun MailEngine.messageCount(
    account: Account, password: String, folderName: String
): Int = withContext(Dispatchers.IO) {
    // Any failure, including borrowing the store or opening the folder, yields 0 rather than an
    // exception.
    runCatching {
        val store = borrow(account, password)
        var usable = false
        try {
            val folder = store.getFolder(folderName)
            folder.open(Folder.READ_ONLY)
            val count = try {
                folder.messageCount
            } finally {
                // Close errors are ignored so they can't hide a count already read.
                runCatching { folder.close(false) }
            }
            // Reached only once the count was read; an earlier throw leaves the store unpooled and
            // closed.
            usable = true
            count
        } finally {
            // A store that worked goes back to the idle pool (at most two per account); otherwise it is closed.
            val kept = usable && synchronized(idle) {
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
    }.getOrDefault(0)
}
