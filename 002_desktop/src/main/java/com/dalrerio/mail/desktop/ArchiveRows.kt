/*
 * Archives a batch of listed messages through MailEngine.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Archives messages from the folder of [message]. */
suspend fun archiveRows(
    message: MessageSummary,
    account: Account,
    password: String,
    rows: List<MessageSummary>,
) {
    // The uids of all rows are sent with the folder of message alone, so the rows should share
    // that folder.
    MailEngine.archive(account, password, rows.map { it.uid }, message.folder)
}
