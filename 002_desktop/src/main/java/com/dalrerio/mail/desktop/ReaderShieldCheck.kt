package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary

/** Payment-fraud shield check for the opened mail; `null` when the check
 *  itself threw. */
internal suspend fun readerShieldCheck(m: MessageSummary, d: MessageDetail, account: Account): Shield.Check? =
    runCatching { Shield.check(m, d, d.text ?: d.html?.let { htmlAsText(it) } ?: "", account) }.getOrNull()
