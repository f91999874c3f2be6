package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.Rules

/** "Block sender": save a rule that files this sender to the junk folder, replacing any rule with the same id. */
internal suspend fun blockSenderToJunk(account: Account, pw: String, message: MessageSummary) {
    val sender = message.fromAddress
    // Resolve the server's junk folder, falling back to "Junk".
    val junk = MailEngine.specialFolderName(account, pw, "\\Junk") ?: "Junk"
    val block = Rules.blockSender(sender, junk)
    // Drop any existing rule with this id first, so saving adds exactly one block rule and never a
    // duplicate.
    val without = Organiser.rules.filterNot { it.id == block.id }
    Organiser.saveRules(without + block)
}
