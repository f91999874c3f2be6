package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.SearchIntent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recompute the AI reading of the current query; null when the assistant fails. */
internal suspend fun refreshAiIntent(
    queryState: MutableState<String>,
    aiIntentState: MutableState<SearchIntent?>,
) { aiIntentState.value = withContext(Dispatchers.IO) { parseSearchIntent(queryState) } }
