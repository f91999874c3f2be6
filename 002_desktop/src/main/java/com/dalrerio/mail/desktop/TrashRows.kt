/*
 * Hands the uids of the given rows to MailEngine's trash call.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Moves messages to Trash. */
suspend fun trashRows(
    message: MessageSummary,
    account: Account,
    password: String,
    rows: List<MessageSummary>,
) {
    // Only message.folder is passed, so every row is treated as being in that folder.
    MailEngine.trash(account, password, rows.map { it.uid }, message.folder)
}
