package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.LaytimeClocks
import java.time.ZoneId

/**
 * Suggests clock fields from up to five of the file's statements of facts. An entry is null where reading or
 * parsing that statement failed.
 */
internal suspend fun ClientFiles.Page.laytimeSuggestions(zone: ZoneId): List<LaytimeClocks.Suggestion?> =
    Laytimes.sofMail(this).take(5).map { m ->
        runCatching { LaytimeClocks.suggest(Shield.fullText(m), zone) }.getOrNull()
    }
