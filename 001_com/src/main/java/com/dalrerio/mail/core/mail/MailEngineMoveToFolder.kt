/*
 * Moves messages by UID out of folder from into a destination chosen by name, using a store
 * borrowed from the engine, and returns moveFrom's result.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MailEngine.moveToFolder(
    uids: List<Long>, account: Account, password: String, name: String, from: String
): Int = withContext(Dispatchers.IO) {
    // An empty list returns 0 before any store is borrowed.
    if (uids.isEmpty()) return@withContext 0
    val store = borrow(account, password)
    var usable = false
    try {
        // Searches all folders under the root and takes the first whose full or short name
        // matches, ignoring case; if none matches, the folder is created.
        val destination = store.defaultFolder.list("*").firstOrNull {
            it.fullName.equals(name, ignoreCase = true) ||
            it.name.equals(name, ignoreCase = true)
        } ?: store.defaultFolder.getFolder(name).also {
            if (!it.create(Folder.HOLDS_MESSAGES))
                throw MessagingException("Couldn't make the folder $name.")
        }
        // Without delete rights, a move into the trash counts as a delete.
        if (account.access?.canDelete == false) {
            if (destination.fullName.lowercase() in TRASH_NAMES ||
                destination.name.lowercase() in TRASH_NAMES) {
                requireDelete(account)
            } else {
                // Also catches a trash folder with another name by comparing full names with the
                // folder findSpecial returns for the \Trash attribute.
                val trash = findSpecial(account.id, store, "\\Trash", TRASH_NAMES)
                if (trash?.fullName == destination.fullName) requireDelete(account)
            }
        }
        // usable becomes true only after moveFrom returns, so a failed lookup, create or move
        // closes the store.
        moveFrom(store, from, uids, destination).also { usable = true }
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
}
