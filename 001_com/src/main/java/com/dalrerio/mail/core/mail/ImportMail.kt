package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.internet.MimeMessage
import jakarta.mail.search.HeaderTerm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Appends the archive's messages to the IMAP folders given by [MailImport.target], over one
 * connection; missing folders (split on '/', joined with the server's separator) are created.
 * Messages whose Message-ID is already in the target folder are skipped.
 *
 * @param onProgress   called every ten imported-or-skipped messages and once at the end; (imported, skipped).
 * @param root         passed to [MailImport.target] for every item. */
suspend fun importMail(
    account: Account, password: String,
    items: Sequence<MailImport.Item>, root: String,
    onProgress: (imported: Int, skipped: Int) -> Unit,
): MailEngine.ImportResult = withContext(Dispatchers.IO) {
    var imported = 0
    var skipped = 0
    var failed = 0
    val touched = linkedSetOf<String>()
    MailEngine.withStore(account, password) { store ->
        val sep = runCatching { store.defaultFolder.separator }.getOrDefault('/')
        val opened = HashMap<String, Folder>()

        fun folderFor(name: String): Folder =
            opened.getOrPut(name) {
                // Each pass reassigns f, ending at the full path; "a/b" with '.' checks "a", then
                // "a.b", creating whichever is missing.
                var f = store.getFolder(name.split('/').first())
                name.split('/').forEachIndexed { i, _ ->
                    f = store.getFolder(name.split('/').take(i + 1).joinToString(sep.toString()))
                    // Parents also get HOLDS_FOLDERS so the next level can be created under them.
                    if (!f.exists()) f.create(Folder.HOLDS_MESSAGES or Folder.HOLDS_FOLDERS)
                }
                // Opened once per target and cached; the finally below closes it without
                // expunging.
                f.open(Folder.READ_WRITE)
                f.also { touched += it.fullName }
            }

        try {
            for (item in items) {
                run attempt@{
                    try {
                        val folder = folderFor(MailImport.target(item, root))
                        // dedupe on Message-ID: re-importing skips what's already in the target folder.
                        if (item.messageId.isNotBlank()) {
                            val dup = folder.search(
                                HeaderTerm("Message-ID", item.messageId),
                            )
                            // This leaves only the attempt block, so the progress check below
                            // still runs.
                            if (dup.isNotEmpty()) { skipped++; return@attempt }
                        }
                        val msg = MimeMessage(MailEngine.session(account), item.raw.inputStream())
                        // imported messages are marked as read.
                        msg.setFlag(Flags.Flag.SEEN, true)
                        folder.appendMessages(arrayOf(msg))
                        imported++
                    } catch (e: Exception) {
                        // A bad message or uncreatable folder is logged; later items still run.
                        failed++
                        ErrorLog.record("Couldn't import \"${item.subject.take(60)}\"", e)
                    }
                }
                // Failures leave this sum unchanged, so it can repeat a call.
                if ((imported + skipped) % 10 == 0) onProgress(imported, skipped)
            }
        } finally { opened.values.forEach { runCatching { it.close(false) } } }
    }
    onProgress(imported, skipped)
    MailEngine.ImportResult(imported, skipped, failed, touched)
}
