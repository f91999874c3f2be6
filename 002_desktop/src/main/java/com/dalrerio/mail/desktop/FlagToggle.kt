/*
 * Flags or unflags a batch of messages as a suspend action.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

internal fun interface FlagToggle { suspend operator fun invoke(account: Account, pw: String, l: List<MessageSummary>) }
/**
 * Every uid gets the opposite of m.flagged, in m's folder, so a mixed selection ends up all the
 * same.
 */
internal fun FlagToggle(m: MessageSummary) = FlagToggle { a, pw, l -> MailEngine.setFlagged(a, pw, l.map { it.uid }, !m.flagged, m.folder) }
