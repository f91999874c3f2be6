/*
 * Creates a mail folder on the server and returns its full name, using a store borrowed from
 * MailEngine. The name is checked, then joined to the parent with the server's separator. The
 * store returns to the account's idle queue, which holds at most two, only if nothing threw;
 * otherwise it is closed.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException

suspend fun MailEngine.createFolder(
    name: String, account: Account, accountPassword: String, parent: String?,
): String {
    // Checked before a store is borrowed, so "a/b" fails without touching the server.
    if (name.isBlank() || name.any { it in "/\\*%\"" }) {
        throw IllegalArgumentException("A folder name can't be empty or hold / \\ * % or quotes.")
    }
    val store = MailEngine.borrow(account, accountPassword)
    var healthy = true
    try {
        val sep = runCatching { store.defaultFolder.separator }.getOrDefault('/')
        // With parent "INBOX", separator '.' and name " Bills ", full becomes "INBOX.Bills".
        val full = if (parent.isNullOrBlank()) name.trim() else "$parent${sep}${name.trim()}"
        val f = store.getFolder(full)
        if (f.exists()) throw MessagingException("There is already a folder called ${name.trim()}.")
        // If the folder can't hold subfolders too, creation is retried for messages only.
        if (!f.create(Folder.HOLDS_MESSAGES or Folder.HOLDS_FOLDERS)) {
            if (!f.create(Folder.HOLDS_MESSAGES)) {
                throw MessagingException("The server would not make the folder ${name.trim()}.")
            }
        }
        // A failed subscription is ignored; the folder still exists.
        runCatching { f.isSubscribed = true }
        return f.fullName
    } catch (e: Throwable) {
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
