package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.SearchIntent
import java.time.LocalDate

/** Turns the typed search into a search intent; null when the assistant fails. */
internal suspend fun parseSearchIntent(queryState: MutableState<String>): SearchIntent? = runCatching {
    // Today's date goes along as yyyy-MM-dd, the ISO form LocalDate prints.
    Ai.assistant.searchIntent(queryState.value, LocalDate.now().toString())
}.getOrNull()
