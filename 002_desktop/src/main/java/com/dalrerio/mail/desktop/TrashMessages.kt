/*
 * Passes a batch of messages to MailEngine.trash, making one call per source folder with only the
 * uids that belong to that folder.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

private class TrashMessages : suspend (Account, String, List<MessageSummary>) -> Unit {
    override suspend fun invoke(account: Account, password: String, messages: List<MessageSummary>) {
        // For example, uids 4 and 9 in one folder and uid 2 in another give two calls: one with
        // [4, 9] and one with [2].
        messages.groupBy { it.folder }.forEach { (folder, items) ->
            MailEngine.trash(account, password, items.map { it.uid }, folder)
        }
    }
}
