/*
 * Moves a batch of messages to trash as a suspend action.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

internal fun interface TrashAction { suspend operator fun invoke(account: Account, pw: String, l: List<MessageSummary>) }
/**
 * Every uid is trashed from m's folder, not from its own.
 */
internal fun TrashAction(m: MessageSummary) = TrashAction { a, pw, l -> MailEngine.trash(a, pw, l.map { it.uid }, m.folder) }
