package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

/** Full body of a mail, or blank when it cannot be read. */
internal suspend fun fullTextOrEmpty(message: MessageSummary): String =
    try {
        // Any Throwable, Errors included, becomes blank instead of propagating.
        Shield.fullText(message)
    } catch (_: Throwable) {
        ""
    }
