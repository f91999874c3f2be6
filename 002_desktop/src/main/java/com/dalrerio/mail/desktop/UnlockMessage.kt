/*
 * Unlocks a single message through the mail engine.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Unlock message [m]. */
internal suspend fun unlockMessage(account: Account, password: String, m: MessageSummary) {
    // No folder is passed here, only a one-element uid list.
    MailEngine.unlock(account, password, listOf(m.uid))
}
