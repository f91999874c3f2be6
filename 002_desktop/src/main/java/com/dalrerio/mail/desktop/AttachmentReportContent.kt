package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Loads the report text for a mail, or null when no password is stored or loading fails. */
internal suspend fun attachmentReportContent(
    account: Account,
    mail: MessageSummary,
): MailEngine.ReportContent? = runCatching {
    // A missing password returns null without calling reportText, and any exception from either
    // call also becomes null.
    Accounts.password(account.id)?.let { secret ->
        MailEngine.reportText(account, secret, mail.uid, mail.folder)
    }
}.getOrNull()
