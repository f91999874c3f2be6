/*
 * Writes every mail folder of an account into one zip stream, with one mbox entry per folder, and
 * returns the total number of messages exported. Progress is reported under each folder's full
 * name, and the store is pooled or closed just as in the other blocks.
 */
package com.dalrerio.mail.core.mail

import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal fun MailEngine.exportAccountBlock(
        account: Account,
        password: String,
        out: OutputStream,
        onProgress: (folder: String, done: Int, total: Int) -> Unit
    ): Int {
        val store = borrow(account, password)
        var ok = false
        try {
            var total = 0
            val zip = ZipOutputStream(out)
            for (f in mailFolders(store)) {
                val fullN = f.fullName
                // Nested path: Archive/2019/Tax/Office → Archive/2019/Tax/Office.mbox
                val safePath = fullN.split(f.separator)
                    .joinToString("/") { MailExport.fileName(it, "x").removeSuffix(".x") }
                zip.putNextEntry(ZipEntry("$safePath.mbox"))
                total += exportOne(f, MailExport.MboxWriter(zip)) { d, t -> onProgress(fullN, d, t) }
                zip.closeEntry()
            }
            // finish completes the zip without closing out, which stays open for the caller.
            zip.finish()
            ok = true
            return total
        } finally {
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
