package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Release a claimed mail: strip all claim keywords so it's unassigned again. Safe to call when
 * there's no claim or the message no longer exists.
 */
suspend fun MailEngine.release(account: Account, password: String, folderName: String, uid: Long) {
    withContext(Dispatchers.IO) {
        withStore(account, password) { store ->
            val folder = store.getFolder(folderName)
            // Changing flags needs the folder open read-write.
            folder.open(Folder.READ_WRITE)
            try {
                val msg = (folder as UIDFolder).getMessageByUID(uid) ?: return@withStore
                // Only claim keywords are collected, so the message's other user flags stay as
                // they are.
                val remove = msg.flags.userFlags.filter(SharedDesk::isClaimKeyword)
                if (remove.isEmpty()) return@withStore
                val flags = Flags()
                remove.forEach(flags::add)
                // Passing false clears the listed flags instead of setting them.
                folder.setFlags(arrayOf(msg), flags, false)
            } finally {
                runCatching { folder.close(false) }
            }
        }
    }
}
