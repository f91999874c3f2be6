/*
 * Moves one message to another folder through the mail engine.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.FolderInfo
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Move message [m] from its folder to [f]. */
internal suspend fun moveMessage(account: Account, password: String, m: MessageSummary, f: FolderInfo) {
    // Sends one uid, the target's name, and m.folder as the source folder.
    MailEngine.moveToFolder(account, password, listOf(m.uid), f.name, m.folder)
}
