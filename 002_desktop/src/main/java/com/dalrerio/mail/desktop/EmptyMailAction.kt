/*
 * Provides an action with the same signature as the other mail actions that ignores all its
 * arguments and does nothing.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MessageSummary

internal fun interface EmptyMailAction { suspend operator fun invoke(account: Account, pw: String, l: List<MessageSummary>) }
internal fun EmptyMailAction() = EmptyMailAction { _, _, _ -> }
