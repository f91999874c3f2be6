/*
 * Reads, as UTF-8 text, the small attachments with a matching suffix from the newest INBOX
 * messages whose subject matches, on the IO dispatcher. The store from MailEngine.borrow is closed
 * and the error rethrown on failure; on success keepIdle decides whether it stays open.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Folder
import jakarta.mail.search.SubjectTerm

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.angus.mail.imap.IMAPStore

/**
 * 在 INBOX 里找出「主题含 [subject]」的最近 [maxMessages] 封邮件，把其中所有扩展名匹配 [suffix]
 * 且不大于 [maxBytes] 的附件逐个按 UTF-8 读成文本。
 * 没有匹配的邮件或附件都不符合条件时返回空表。
 */
internal suspend fun attachmentsBySubject(
    account: Account, password: String, subject: String, maxMessages: Int, suffix: String, maxBytes: Int,
): List<String> = withContext(Dispatchers.IO) {
    val store = MailEngine.borrow(account, password)
    val out = ArrayList<String>()
    try {
        val folder = store.getFolder("INBOX")
        folder.open(Folder.READ_ONLY)
        try {
            // With five matches and maxMessages 2, only the last two results are kept, and they
            // are visited last-first.
            val msgs = folder.search(SubjectTerm(subject)).takeLast(maxMessages).reversed()
            for (m in msgs) {
                var idx = 0
                while (true) {
                    // idx is advanced before any continue below, so a skipped part never repeats;
                    // a null part ends this message.
                    val part = MailEngine.findAttachment(m, idx++) ?: break
                    val name = part.fileName ?: continue
                    if (!name.endsWith(suffix, ignoreCase = true)) continue
                    if (part.size > maxBytes) continue
                    part.inputStream.use { out.add(String(it.readBytes(), Charsets.UTF_8)) }
                }
            }
        } finally {
            // Close errors are dropped so they cannot replace an error thrown by the search.
            runCatching { folder.close(false) }
        }
    } catch (t: Throwable) {
        runCatching { store.close() }
        throw t
    }
    if (!keepIdle(account, store, password)) runCatching { store.close() }
    out
}

