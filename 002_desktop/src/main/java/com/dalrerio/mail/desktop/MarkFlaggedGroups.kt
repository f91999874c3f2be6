package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

internal suspend fun markFlaggedGroups(
    account: Account,
    pw: String,
    messages: List<MessageSummary>,
    on: Boolean = true,
) {
    // Each call names one folder, so uids are grouped by folder; an empty list makes no call.
    messages.groupBy { it.folder }.forEach { (folder, group) ->
        MailEngine.setFlagged(account, pw, group.map { it.uid }, on, folder)
    }
}
