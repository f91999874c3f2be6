/*
 * Locks a single message by uid within its folder.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Lock message [m] from its folder. */
internal suspend fun lockMessageAlt(account: Account, password: String, m: MessageSummary) {
    // The engine takes a list of uids; this passes just one.
    MailEngine.lock(account, password, listOf(m.uid), m.folder)
}
