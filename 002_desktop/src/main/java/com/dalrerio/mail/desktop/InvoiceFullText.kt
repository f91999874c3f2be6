package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

/** Fetches the full text of the invoice message. */
internal suspend fun invoiceFullText(invoice: MessageSummary): String =
    Shield.fullText(invoice)
