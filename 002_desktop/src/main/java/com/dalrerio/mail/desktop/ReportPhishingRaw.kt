/*
 * Passes one message's uid and folder to MailEngine.raw and returns that call's result unchanged.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

suspend fun reportPhishingRaw(a: Account, pw: String, m: MessageSummary) =
    MailEngine.raw(a, pw, m.uid, m.folder)
