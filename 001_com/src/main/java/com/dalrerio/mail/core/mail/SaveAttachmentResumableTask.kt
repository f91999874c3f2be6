package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.MessagingException
import jakarta.mail.UIDFolder
import jakarta.mail.internet.MimePart
import jakarta.mail.internet.MimeUtility
import org.eclipse.angus.mail.imap.IMAPFolder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.collections.ArrayDeque

/**
 * `saveAttachmentResumableTask` — resumable download for large attachments.
 *
 * When the attachment has an IMAP section and the folder is an [IMAPFolder], the raw
 * (still transfer-encoded) section is fetched in [chunkSize] pieces with BODY.PEEK ranges
 * and appended to a `.part` spool file named after the account, folder, `uidValidity`,
 * uid and section. An existing spool file is resumed from its current length. At the end
 * the spool is decoded with the part's MIME transfer encoding into [out] and deleted.
 *
 * Otherwise the part's input stream is copied to [out] in one go (no resume).
 *
 * Returns the total decoded bytes written to [out]; throws [MessagingException] if the
 * message or attachment can't be found.
 */
suspend fun saveAttachmentResumableTask(
    account: Account,
    password: String,
    folderName: String,
    uid: Long,
    index: Int,
    spoolDir: File,
    out: OutputStream,
    onProgress: (received: Long, total: Long) -> Unit,
): Long {
    val store = MailEngine.borrow(account, password)
    var healthy = false
    try {
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_ONLY)
        try {
            val m = (folder as UIDFolder).getMessageByUID(uid) ?: throw MessagingException("This message is no longer in that folder.")
            val located = MailEngine.locateAttachment(m, index) ?: throw MessagingException("That attachment wasn't found.")
            val (part, section) = located

            // Only the wire-section spool needs an IMAPFolder; everything else streams once.
            if (section != null && folder is IMAPFolder) {
                // Including uidValidity stops a spool from being resumed after the folder's UIDs
                // were reassigned; hashing the key gives a safe file name.
                val key = "${account.id}|$folderName|${folder.uidValidity}|$uid|$section"
                spoolDir.mkdirs()
                val spool = File(spoolDir, MailEngine.sha1(key) + ".part")
                // Part size may be -1 when unknown; progress reports raw spooled bytes against it.
                val total = part.size.toLong()
                // Bytes already on disk are not fetched again, so an interrupted download
                // continues from the last flushed chunk.
                var offset = if (spool.exists()) spool.length() else 0L
                FileOutputStream(spool, true).use { fos ->
                    while (true) {
                        val start = offset.toInt()
                        val msgno = m.messageNumber
                        val chunk = folder.doCommand { p ->
                            val body = p.peekBody(msgno, section, start, chunkSize)
                            body?.byteArray?.let { val ba = it.bytes; ba.copyOfRange(it.start, it.start + it.count) }
                        } as ByteArray? ?: break
                        if (chunk.isEmpty()) break
                        fos.write(chunk)
                        // Flushing each chunk keeps the spool length equal to the bytes received,
                        // which becomes the resume offset.
                        fos.flush()
                        offset += chunk.size
                        onProgress(offset, total)
                        // For example, 150,000 bytes arrive as 65,536 + 65,536 + 18,928. A section
                        // that is an exact multiple of 65,536 bytes needs one more fetch, which
                        // returns nothing.
                        if (chunk.size < chunkSize) break // last partial chunk → done
                    }
                }
                // 7bit decodes unchanged; it is used when the part has no known encoding.
                val encoding = (part as? MimePart)?.encoding ?: "7bit"
                val written = FileInputStream(spool).buffered().use { raw ->
                    MimeUtility.decode(raw, encoding).use { dec -> dec.copyTo(out) }
                }
                // The spool is deleted only after a full decode, so an exception keeps it for the
                // next attempt.
                spool.delete()
                healthy = true
                return written
            }

            // Fallback: no IMAP section range (or not IMAP) — single stream copy.
            val n = part.inputStream.use { it.copyTo(out) }
            healthy = true
            return n
        } finally {
            runCatching { folder.close(false) }
        }
    } finally {
        // A healthy store goes back to the idle pool (at most 2 per account); otherwise it is closed.
        val kept = healthy && synchronized(MailEngine.idle) {
            val q = MailEngine.idle.getOrPut(account.id) { ArrayDeque() }
            if (q.size < 2) {
                q.addLast(MailEngine.Idle(store, password, System.currentTimeMillis()))
                true
            } else {
                false
            }
        }
        if (!kept) runCatching { store.close() }
    }
}

private const val chunkSize = 64 * 1024
