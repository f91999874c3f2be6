/*
 * Marks a batch of messages as seen by making one MailEngine.setSeen call per folder, with the
 * flag set to true and that folder's uids.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

private class MarkMessagesSeen : suspend (Account, String, List<MessageSummary>) -> Unit {
    override suspend fun invoke(account: Account, password: String, messages: List<MessageSummary>) {
        // Calls run one after another, so an exception from one folder's call skips every later
        // folder.
        messages.groupBy { it.folder }.forEach { (folder, items) ->
            MailEngine.setSeen(account, password, items.map { it.uid }, true, folder)
        }
    }
}
