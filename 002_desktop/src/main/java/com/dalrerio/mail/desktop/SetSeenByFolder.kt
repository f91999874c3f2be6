/*
 * Marks the given messages as seen, issuing one setSeen call per folder with that folder's uids.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

internal suspend fun setSeenByFolder(account: Account, password: String, messages: List<MessageSummary>) {
    // Empty input makes no calls.
    messages.groupBy { it.folder }.forEach { (folder, group) ->
        MailEngine.setSeen(account, password, group.map { it.uid }, true, folder)
    }
}
