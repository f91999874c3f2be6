/*
 * Sets a claim keyword built from who and now on one message, found by UID in a folder opened
 * read-write, after removing earlier claim keywords. The store is closed and the error rethrown on
 * failure; otherwise keepIdle decides whether it stays open.
 */
package com.dalrerio.mail.core.mail

import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.UIDFolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.eclipse.angus.mail.imap.IMAPStore

/**
 * 把 (folderName, uid) 标记为 [who] 在共享桌上的认领。
 *
 * 读 permanent flags 判断服务器是否允许用户自定义 keyword；不允许或按 uid 找不到邮件时返回 false。
 */
internal suspend fun claim(
    account: Account, password: String, folderName: String, uid: Long, who: String, now: Long,
): Boolean = withContext(Dispatchers.IO) {
    val store = MailEngine.borrow(account, password)
    val claimed = try {
        val f = store.getFolder(folderName)
        f.open(Folder.READ_WRITE)
        try {
            // run lets the checks below leave with false through return@run while the finally
            // still closes the folder.
            run {
                val permFlags = f.permanentFlags
                if (!permFlags.contains(Flags.Flag.USER)) return@run false
                // A UID with no message gives false and leaves every flag untouched.
                val msg = (f as UIDFolder).getMessageByUID(uid) ?: return@run false
                // 先清掉邮件上已有的认领 keyword（只清认领 keyword，其他用户标签保留）
                val clearKw = msg.flags.userFlags.filter { SharedDesk.isClaimKeyword(it) }
                if (clearKw.isNotEmpty()) {
                    val cleared = Flags()
                    clearKw.forEach { cleared.add(it) }
                    // Clearing comes first so that old claim keywords are gone before the new one
                    // is written, while other user flags stay.
                    f.setFlags(arrayOf(msg), cleared, false)
                }
                // 再写入自己的认领 keyword
                f.setFlags(arrayOf(msg), Flags(SharedDesk.keyword(who, now)), true)
                true
            }
        } finally {
            runCatching { f.close(false) }
        }
    } catch (t: Throwable) {
        runCatching { store.close() }
        throw t
    }
    if (!keepIdle(account, store, password)) runCatching { store.close() }
    claimed
}

