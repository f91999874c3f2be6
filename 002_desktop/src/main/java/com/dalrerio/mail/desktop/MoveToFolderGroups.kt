package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.FolderInfo
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

private suspend fun moveToFolderGroups(
    account: Account,
    pw: String,
    messages: List<MessageSummary>,
    info: FolderInfo
) {
    // Each move names one source folder, so uids are grouped by it; every group goes to info.name.
    messages.groupBy { it.folder }.forEach { (from, group) ->
        MailEngine.moveToFolder(account, pw, group.map { it.uid }, info.name, from)
    }
}
