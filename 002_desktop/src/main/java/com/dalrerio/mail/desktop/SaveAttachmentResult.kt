package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import java.io.File
import java.io.FileOutputStream

/**
 * Same call as saveOneAttachment, but the Long result goes back to the caller.
 */
suspend fun saveAttachmentResult(a: Account, pw: String, m: MessageSummary, index: Int, out: FileOutputStream): Long =
    MailEngine.saveAttachmentResumable(a, pw, m.uid, m.folder, index, out, File(AppData.dir, "downloads"))
