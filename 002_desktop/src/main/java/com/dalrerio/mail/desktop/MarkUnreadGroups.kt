package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

internal suspend fun markUnreadGroups(
    account: Account,
    pw: String,
    messages: List<MessageSummary>
) {
    // Each call names one folder, so uids are grouped by source folder; an empty list makes no
    // call.
    messages.groupBy { it.folder }.forEach { (folder, group) ->
        MailEngine.setSeen(account, pw, group.map { it.uid }, false, folder)
    }
}
