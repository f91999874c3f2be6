/*
 * Calls MailEngine.raw for one message like reportPhishingRaw, but adds a fifth argument,
 * 60_000_000.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

suspend fun saveEmlRaw(a: Account, pw: String, m: MessageSummary) =
    MailEngine.raw(a, pw, m.uid, m.folder, 60_000_000)
