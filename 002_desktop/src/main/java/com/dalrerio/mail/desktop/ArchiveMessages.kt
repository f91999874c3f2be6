/*
 * Archives a batch of messages for an account, making one MailEngine.archive call per source
 * folder with only that folder's uids.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

private class ArchiveMessages : suspend (Account, String, List<MessageSummary>) -> Unit {
    override suspend fun invoke(account: Account, password: String, messages: List<MessageSummary>) {
        // Folders are handled in the order they first appear, and an empty list makes no call.
        messages.groupBy { it.folder }.forEach { (folder, items) ->
            MailEngine.archive(account, password, items.map { it.uid }, folder)
        }
    }
}
