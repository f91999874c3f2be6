package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.MailPeek

/** One triaged message. */
data class TriageItem(
    val peek: MailPeek,
    val category: Category,
    val note: String,
    val folder: MailFolder = MailFolder.OTHER,
    val due: String? = null,
    val amount: String? = null,
)
