package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Sets the status of a single message. */
suspend fun readerSetStatus(a: Account, p: String, m: MessageSummary, st: String) {
    // The message's own folder is passed, with its uid as a one-item list.
    MailEngine.setStatus(a, p, listOf(m.uid), st, m.folder)
}
