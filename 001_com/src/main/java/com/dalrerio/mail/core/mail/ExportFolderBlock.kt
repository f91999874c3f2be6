/*
 * Exports a single folder, looked up by full name, as mbox to the caller's stream and returns
 * exportOne's count.
 */
package com.dalrerio.mail.core.mail

import java.io.OutputStream

internal fun MailEngine.exportFolderBlock(account: Account, password: String, folderName: String, out: OutputStream, onProgress: (Int,Int)->Unit): Int {
        val store = borrow(account, password)
        var ok = false
        // also sets ok only after exportOne returns, so a store whose export threw is closed
        // instead of pooled.
        try { return exportOne(store.getFolder(folderName), MailExport.MboxWriter(out), onProgress).also { ok = true } }
        finally {
            // Keep the store in the idle pool (at most two per account), otherwise close it
            val kept = ok && synchronized(MailEngine.idle) {
                val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
                if (q.size < 2) {
                    q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                    true
                } else false
            }
            if (!kept) runCatching { store.close() }
        }
    }
