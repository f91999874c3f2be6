/*
 * Archives a batch of messages for an account as a suspend action.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

internal fun interface ArchiveAction { suspend operator fun invoke(account: Account, pw: String, l: List<MessageSummary>) }
/**
 * Every uid is sent with m's folder, not with each message's own folder.
 */
internal fun ArchiveAction(m: MessageSummary) = ArchiveAction { a, pw, l -> MailEngine.archive(a, pw, l.map { it.uid }, m.folder) }
