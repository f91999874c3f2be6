/*
 * Archives one message through MailEngine, using the folder stored on its summary.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Archives a single message. */
suspend fun readerArchive(a: Account, p: String, m: MessageSummary) {
    // The single uid goes in as a one-element list.
    MailEngine.archive(a, p, listOf(m.uid), m.folder)
}
