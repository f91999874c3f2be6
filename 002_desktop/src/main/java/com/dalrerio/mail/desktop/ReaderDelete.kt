package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Moves a single message to Trash, then records the delete in the audit log. */
suspend fun readerDelete(a: Account, p: String, m: MessageSummary) {
    MailEngine.trash(a, p, listOf(m.uid), m.folder)
    // Only reached if trash returns; if trash throws, nothing is logged.
    PasskeyDesk.auditDelete(listOf(m))
}
