/*
 * Trashes messages that may come from several folders.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

internal fun interface TrashByFolder { suspend operator fun invoke(a: Account, pw: String, l: List<MessageSummary>) }
/**
 * Messages are grouped by folder and trashed with one call per folder, one after another; an empty
 * list makes no call.
 */
internal fun TrashByFolder() = TrashByFolder { a, pw, l -> l.groupBy { it.folder }.forEach { (f, g) -> MailEngine.trash(a, pw, g.map { it.uid }, f) } }
