/*
 * Finds the full name of an account's Archive, Trash, Junk or Sent folder on a borrowed store. It
 * returns null for any other attribute, or when the lookup finds no folder. The store is pooled
 * afterwards, under the two-per-account cap, only if the lookup did not throw.
 */
package com.dalrerio.mail.core.mail

import kotlin.collections.ArrayDeque

internal fun specialFolderName(attribute: String, account: Account, password: String): String? {
    // Unknown attributes return before a store is borrowed, so no connection is used.
    val hints = when (attribute) {
        "\\Archive" -> MailEngine.ARCHIVE_NAMES
        "\\Trash" -> MailEngine.TRASH_NAMES
        "\\Junk" -> MailEngine.JUNK_NAMES
        "\\Sent" -> MailEngine.SENT_NAMES
        else -> return null
    }
    val store = MailEngine.borrow(account, password)
    var keep = false
    try {
        val f = MailEngine.findSpecial(account.id, store, attribute, hints)
        keep = true
        return f?.fullName
    } finally {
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
