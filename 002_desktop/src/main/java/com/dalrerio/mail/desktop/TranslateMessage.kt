package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary

/**
 * AI-translate the message into the language set in [MailPrefs]. The offline note, if any, is
 * put in front of the translation; a failure comes back as a readable message.
 */
internal suspend fun translateMessage(summary: MessageSummary, detail: MessageDetail?, text: String): String =
    runCatching {
        // Called inside runCatching, so a failure while noting also ends up as the "Could not
        // translate" text.
        Ai.note("translate", summary.accountId, summary.subject)
        // Takes the sender from the loaded detail when present, otherwise from the summary.
        Ai.assistant.translate(
            AiMail(detail?.from ?: summary.from, summary.subject, text),
            MailPrefs.state.translateTo,
        )
    }.map { t -> Ai.offlineNote?.let { "($it)\n\n$t" } ?: t }
        .getOrElse { "Could not translate: " + ((it as? AiException)?.message ?: it.message) }
