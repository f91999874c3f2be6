package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

/** Fetches the full text of the quote message. */
internal suspend fun quoteFullText(q: MessageSummary): String =
    Shield.fullText(q)
