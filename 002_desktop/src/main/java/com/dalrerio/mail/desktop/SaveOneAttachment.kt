/*
 * Hands attachment i of one message to MailEngine.saveAttachmentResumable and drops the Long it
 * returns.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import java.io.File
import java.io.FileOutputStream

suspend fun saveOneAttachment(a: Account, pw: String, m: MessageSummary, i: Int, out: FileOutputStream) {
    // Each call passes the downloads folder under AppData.dir.
    MailEngine.saveAttachmentResumable(a, pw, m.uid, m.folder, i, out, File(AppData.dir, "downloads"))
}
