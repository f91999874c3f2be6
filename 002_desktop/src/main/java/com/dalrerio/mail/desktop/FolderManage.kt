package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.Account

/** Folder decisions — which special-use folders are protected from
 *  rename/delete — plus the currently open folder prompt. */
object FolderManage {
    /** Sealed prompt for any destructive or naming action on a folder. A
     *  single `asking` slot means only one prompt can be open at a time. */
    sealed class Ask {
        data class New(val account: Account, val parent: String?) : Ask()
        data class Rename(val account: Account, val full: String) : Ask()
        data class Delete(val account: Account, val full: String) : Ask()
        data class Empty(val account: Account, val full: String) : Ask()
        /**
         * Carries an attribute and label instead of an account and folder path.
         */
        data class EmptyAll(val attribute: String, val label: String) : Ask()
    }

    /**
     * Null means no prompt is open, and assigning replaces any prompt already open. It is held in
     * Compose state so readers recompose on change.
     */
    var asking: Ask? by mutableStateOf(null)

    /**
     * Exact, case-insensitive match of the folder's name against fixed names, so "Deleted Items"
     * matches but "Old Trash" does not.
     */
    fun isDeleted(full: String): Boolean =
        setOf("trash", "deleted", "deleted items", "deleted messages", "bin")
            .contains(FolderCache.nameOf(full).lowercase())

    /** Junk / spam folder by common name. */
    fun isJunk(full: String): Boolean =
        setOf("junk", "spam", "junk e-mail", "junk email", "bulk mail")
            .contains(FolderCache.nameOf(full).lowercase())

    /** A user-owned folder (a custom label) — anything that isn't INBOX or one
     *  of the server-managed special folders. */
    fun isOwn(full: String): Boolean = !full.equals("INBOX", true) &&
        !isDeleted(full) && !isJunk(full) &&
        !setOf("sent", "sent mail", "sent items", "sent messages",
            "drafts", "archive", "all mail", "starred", "important")
            .contains(FolderCache.nameOf(full).lowercase())
}
