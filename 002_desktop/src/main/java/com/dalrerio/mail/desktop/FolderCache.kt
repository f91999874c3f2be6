package com.dalrerio.mail.desktop

import androidx.compose.runtime.mutableStateMapOf
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.FolderInfo
import com.dalrerio.mail.core.mail.MailEngine

/** Each account's folder list, for the folder pane and the Move menu. */
object FolderCache {
    /** By account id. */
    val folders = mutableStateMapOf<String, List<FolderInfo>>()

    /** Reads the account's folders from its server; nothing is stored when that fails. */
    suspend fun load(a: Account) {
        val pw = Accounts.password(a.id) ?: return
        runCatching { MailEngine.folders(a, pw) }.onSuccess { list -> folders[a.id] = list.map { FolderInfo(it, unread = 0) } }
    }

    /** The folder's own name, the last part of its path: "Projects/2024" gives "2024". */
    fun nameOf(full: String): String = full.split('/', '.').last()
}
