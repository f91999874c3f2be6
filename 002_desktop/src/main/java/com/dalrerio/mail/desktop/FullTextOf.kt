package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

/** Full body of a single mail. */
internal suspend fun fullTextOf(m: MessageSummary): String = Shield.fullText(m)
