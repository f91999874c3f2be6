package com.dalrerio.mail.core.mail

import jakarta.mail.FetchProfile
import jakarta.mail.Folder
import jakarta.mail.UIDFolder

/**
 * Which of these uids are claimed, read from their user flags.
 * Only the flags are fetched from the server.
 */
suspend fun MailEngine.claims(
    uids: List<Long>,
    account: Account,
    accountPassword: String,
    folderName: String,
): Map<Long, SharedDesk.Claim> {
    if (uids.isEmpty()) return emptyMap()
    val store = MailEngine.borrow(account, accountPassword)
    var healthy = true
    try {
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            val uidFolder = folder as UIDFolder
            // Uids no longer on the server come back as null and are dropped, so they are missing
            // from the result.
            val msgs = uidFolder.getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
            val fp = FetchProfile().apply { add(FetchProfile.Item.FLAGS) }
            folder.fetch(msgs, fp)
            // Messages without a claim flag are left out, so the map holds only claimed uids.
            return msgs.mapNotNull { m ->
                SharedDesk.claimOf(m.flags.userFlags.toList())?.let { uidFolder.getUID(m) to it }
            }.toMap()
        } finally {
            runCatching { folder.close(false) }
        }
    } catch (e: Throwable) {
        // A store that failed is marked unhealthy so the finally block closes it instead of
        // pooling it.
        healthy = false; throw e
    } finally {
        // A healthy store goes back to the idle pool if there is room; otherwise it is closed.
        val kept = healthy && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, accountPassword, System.currentTimeMillis()))
                true
            } else false
        }
        if (!kept) runCatching { store.close() }
    }
}
