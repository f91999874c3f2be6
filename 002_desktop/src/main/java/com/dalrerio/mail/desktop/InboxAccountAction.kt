package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MessageSummary

/** Account action that does nothing. */
internal suspend fun inboxAccountAction(account: Account, action: String, messages: List<MessageSummary>) {
}
