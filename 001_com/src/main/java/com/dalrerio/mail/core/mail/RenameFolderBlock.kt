package com.dalrerio.mail.core.mail

import jakarta.mail.MessagingException

/**
 * Rename a folder to a sibling of its current place.
 *
 *  - The inbox and the special-use folders are refused.
 *  - A name that collides with an existing folder at the same parent level is refused locally,
 *    before the server is asked.
 *
 * Returns the new folder's full name so the caller can navigate into it.
 */
suspend fun renameFolderBlock(newName: String, account: Account, password: String, full: String): String {
    require(newName.isNotBlank() && newName.none { it in "/\\*%\"" }) {
        "A folder name can't be empty or hold / \\ * % or quotes."
    }
    // Any throw, including the local refusals below, marks the connection broken, so it is closed
    // instead of pooled.
    var broken = false
    val store = MailEngine.borrow(account, password)
    try {
        val oldFolder = store.getFolder(full)
        if (!oldFolder.exists()) throw MessagingException("That folder is no longer on the server.")
        if (MailEngine.isProtected(oldFolder))
            throw MessagingException("The inbox and the Sent, Drafts, Deleted, Junk and Archive folders keep their names.")
        val delimiter = oldFolder.separator
        // A top-level folder has no delimiter, so parent falls back to "" and the target stays
        // top-level. For example, "Work/Old" with '/' gives "Work/New".
        val parent = full.substringBeforeLast(delimiter, "")
        val target = store.getFolder(if (parent.isEmpty()) newName.trim() else parent + delimiter + newName.trim())
        if (target.exists()) throw MessagingException("There is already a folder called ${newName.trim()}.")
        if (!oldFolder.renameTo(target)) throw MessagingException("The server would not rename the folder.")
        return target.fullName
    } catch (t: Throwable) { broken = true; throw t }
    finally {
        // A healthy connection goes back to the account's idle pool (at most two); otherwise it is closed.
        val kept = !broken && synchronized(MailEngine.idle) {
            val queue = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (queue.size < 2) {
                queue.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else false
        }
        // A failing close must not replace the exception already being thrown.
        if (!kept) runCatching { store.close() }
    }
}
