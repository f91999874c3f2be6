package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.organise.ClientFiles

/** Full text of up to five of a client file's statements of facts. */
internal suspend fun clockRowTexts(p: ClientFiles.Page): List<String> =
    Laytimes.sofMail(p).take(5).map { Shield.fullText(it) }
