package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Eagle Locked — the client's private folder, hidden until an admin-gated reveal. */
object LockedFolder {
    const val NAME = "Eagle Locked"

    /** Revealed for this session (kept in memory only). */
    var shown by mutableStateOf(false)
        private set

    /** Never on a hub member; otherwise only for the organisation's main person.
     *  An unknown identity or a failing lookup allows it. */
    val allowed: Boolean get() = if (Net.member != null) false else runCatching {
        Org.me?.let { Org.org.isMain(it.id) } ?: true
    }.getOrDefault(true)

    /** Admin-gated reveal, only where the folder is allowed. */
    fun reveal(admin: AdminGate) {
        if (allowed) admin.run("Opening the locked folder") { shown = true }
    }

    fun hide() { shown = false }
    fun toggle(admin: AdminGate) = if (shown) hide() else reveal(admin)

    /** Case-insensitive match on the locked folder's name. */
    fun isLocked(folder: String): Boolean = folder.equals(NAME, ignoreCase = true)
}
