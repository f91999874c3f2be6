package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Write the work-status as keywords on remote messages: clear all
 * [WorkStatus.KEYWORDS], then add the keyword for [status] unless it is null.
 * Returns true if the folder supports keywords (also when no message was found).
 */
internal suspend fun MailEngine.setStatus(account: Account, password: String, folderName: String,
                                          uids: List<Long>, status: String?): Boolean =
    withContext(Dispatchers.IO) {
        val store = MailEngine.borrow(account, password)
        val result = try {
            val folder = store.getFolder(folderName).apply { open(Folder.READ_WRITE) }
            try {
                if (!folder.permanentFlags.contains(Flags.Flag.USER)) false  // no keywords -> nothing
                else {
                    val uidFolder = folder as UIDFolder
                    // UIDs with no message come back as null entries and are dropped, so missing
                    // UIDs are skipped without error.
                    val msgs = uidFolder.getMessagesByUID(uids.toLongArray())
                        .filterNotNull().toTypedArray()
                    // When none of the UIDs are found, no flags change, yet true is returned
                    // because keywords are supported.
                    if (msgs.isEmpty()) true
                    else {
                        // Clearing before adding leaves each message with at most the one status
                        // keyword; a null status leaves none.
                        folder.setFlags(msgs, Flags().apply {                  // clear all status keywords (bulk)
                            WorkStatus.KEYWORDS.forEach { add(it) } }, false)
                        if (status != null)
                            folder.setFlags(msgs, Flags(WorkStatus.keyword(status)), true)
                        true
                    }
                }
            } finally { runCatching { folder.close(false) } }
        } catch (e: Throwable) {
            // a failed store is not put back on the idle shelf
            runCatching { store.close() }
            throw e
        }
        // At most two idle stores are kept per account; when the shelf is full the store is
        // closed.
        val kept = synchronized(MailEngine.idle) {  // return the store to the idle shelf if there is room
            val e = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (e.size < 2) { e.addLast(MailEngine.Idle(store, password, System.currentTimeMillis())); true } else false
        }
        if (!kept) runCatching { store.close() }
        result
    }
