package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Write the shield verdict as a keyword on the remote message:
 * always clear `Eagle_HELD`+`Eagle_FRAUD`; then set the given flag, or leave
 * both cleared when [flag] is null. Returns true if the folder supports
 * keywords and the message was found and updated.
 */
internal suspend fun MailEngine.setShieldFlag(account: Account, password: String, folderName: String,
                                              uid: Long, flag: String?): Boolean =
    withContext(Dispatchers.IO) {
        val store = MailEngine.borrow(account, password)
        val result = try {
            val folder = store.getFolder(folderName).apply { open(Folder.READ_WRITE) }
            try {
                // Without USER in the permanent flags the server cannot keep keywords, so nothing
                // is written and false is returned.
                if (!folder.permanentFlags.contains(Flags.Flag.USER)) false
                else {
                    // A folder that is not a UIDFolder throws here; the outer catch closes the
                    // store and rethrows.
                    val uidFolder = folder as UIDFolder
                    val m = uidFolder.getMessageByUID(uid)
                    if (m == null) false
                    else {
                        // Clearing first leaves at most one verdict keyword; setting before
                        // clearing would wipe the new flag.
                        folder.setFlags(arrayOf(m), Flags().apply {
                            add("Eagle_HELD"); add("Eagle_FRAUD") }, false)
                        if (flag != null) {
                            folder.setFlags(arrayOf(m), Flags(flag), true)
                        }
                        true
                    }
                }
            } finally { runCatching { folder.close(false) } }
        } catch (e: Throwable) {
            // a failed store is not put back on the idle shelf
            runCatching { store.close() }
            throw e
        }
        // Each account keeps at most two idle stores; a third is closed instead.
        val kept = synchronized(MailEngine.idle) {  // return the store to the idle shelf if there is room
            val e = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (e.size < 2) { e.addLast(MailEngine.Idle(store, password, System.currentTimeMillis())); true } else false
        }
        if (!kept) runCatching { store.close() }
        result
    }
