package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.ClauseDiff

/**
 * Asks the AI to explain the compared clause changes in plain words, with the
 * outcome wrapped in a [Result] instead of thrown.
 */
internal suspend fun explainClauses(changes: MutableState<List<ClauseDiff.Change>?>): Result<String> =
    runCatching {
        // A missing key is passed as blank and a null change list as empty.
        ClauseDiff.explain(Ai.apiKey().orEmpty(), Ai.prefs.model, changes.value ?: emptyList())
    }
