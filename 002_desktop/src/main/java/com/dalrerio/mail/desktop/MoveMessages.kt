package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Delete or archive a set of messages, grouped per source folder. */
internal suspend fun moveMessages(
    account: Account,
    pw: String,
    list: List<MessageSummary>,
    del: Boolean,
) {
    // Trash and archive take one source folder per call, so uids are batched by their folder.
    for ((folder, group) in list.groupBy { it.folder }) {
        val uids = group.map { it.uid }
        if (del) MailEngine.trash(account, pw, uids, folder)
        else MailEngine.archive(account, pw, uids, folder)
    }
}
