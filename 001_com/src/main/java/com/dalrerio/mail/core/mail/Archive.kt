package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import kotlin.collections.ArrayDeque

/** Moves [uids] out of [from] into the archive: the \Archive folder, else
 *  \All, else a top-level "Archive" folder, created if missing. Returns the
 *  count reported by [MailEngine.moveFrom]. */
internal suspend fun archive(uids: List<Long>, account: Account, password: String, from: String): Int {
    // An empty list returns before any connection is borrowed.
    if (uids.isEmpty()) return 0
    val store = MailEngine.borrow(account, password)
    var ok = false
    try {
        val folder = MailEngine.findSpecial(account.id, store, "\\Archive", MailEngine.ARCHIVE_NAMES)
            ?: MailEngine.findSpecial(account.id, store, "\\All", emptyList())
            ?: store.defaultFolder.getFolder("Archive").also {
                // An existing folder is reused. If creation fails, the exception leaves ok false,
                // so the store is closed.
                if (!it.exists() && !it.create(Folder.HOLDS_MESSAGES)) {
                    throw MessagingException("Couldn't make an Archive folder in ${account.label}.")
                }
            }
        return MailEngine.moveFrom(store, from, uids, folder).also { ok = true }
    } finally {
        // The store is pooled only after a successful move, with at most two idle stores per
        // account; otherwise it is closed.
        val keep = ok && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) { q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis())); true } else false
        }
        if (!keep) runCatching { store.close() }
    }
}
