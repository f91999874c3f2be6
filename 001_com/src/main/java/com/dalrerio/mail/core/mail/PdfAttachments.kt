package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import jakarta.mail.UIDFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the PDF attachments of one message and downloads their bytes, opening the folder read-only.
 * A part counts as a PDF if its MIME type is `application/pdf` or its file name ends in `.pdf`. Parts
 * whose reported size is above [maxBytes] are skipped without being read. On success the borrowed store
 * goes back to the idle pool (or is closed if the pool is full); on failure it is closed.
 */
internal suspend fun MailEngine.pdfAttachments(
    account: Account, password: String, folderName: String, uid: Long, maxBytes: Int,
): List<Pair<String, ByteArray>> = withContext(Dispatchers.IO) {
    val store = borrow(account, password)
    val result = try {
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            val m = (folder as UIDFolder).getMessageByUID(uid)
                ?: throw MessagingException("This message is no longer in that folder.")
            folder.fetch(arrayOf(m), OPEN_PROFILE)
            val out = mutableListOf<Pair<String, ByteArray>>()
            var i = 0
            while (true) {
                // The index advances for every part, kept or skipped; the loop ends at the first
                // index for which findAttachment returns null.
                val part = findAttachment(m, i++) ?: break
                // The fallback name lacks a .pdf ending, so an unnamed part qualifies only by its
                // MIME type.
                val name = part.fileName ?: "attachment"
                val pdf = part.isMimeType("application/pdf") || name.endsWith(".pdf", ignoreCase = true)
                if (!pdf || part.size > maxBytes) continue
                val bytes = part.inputStream.use { it.readBytes() }
                out.add(name to bytes)
            }
            out
        } finally {
            // false means nothing is expunged; a failing close must not replace the result or the
            // original exception.
            runCatching { folder.close(false) }
        }
    } catch (e: Throwable) {
        // Any failure, including a folder that isn't a UIDFolder, closes the store instead of
        // pooling it.
        runCatching { store.close() }; throw e
    }
    // Keep at most two idle connections per account; close the store if the pool is full.
    val kept = synchronized(idle) {
        val q = idle.getOrPut(account.id) { ArrayDeque() }
        if (q.size < 2) {
            q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
            true
        } else {
            false
        }
    }
    // Closed outside the lock so a slow close doesn't hold idle.
    if (!kept) runCatching { store.close() }
    result
}
