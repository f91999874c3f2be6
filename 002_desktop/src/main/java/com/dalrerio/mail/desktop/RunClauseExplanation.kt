package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.ClauseDiff
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Explains the change list in plain words off the main thread, then stores
 * either the explanation or an error message and clears the working flag.
 */
internal suspend fun runClauseExplanation(
    changes: MutableState<List<ClauseDiff.Change>?>,
    explained: MutableState<String>,
    problem: MutableState<String>,
    working: MutableState<Boolean>,
) {
    val outcome = withContext(Dispatchers.IO) { explainClauses(changes) }
    outcome.onSuccess { explained.value = it }
    // Only an AiException's own message is shown; other failures, or a null message, get the fixed
    // fallback.
    outcome.exceptionOrNull()?.let { error ->
        problem.value = (error as? AiException)?.message
            ?: "AI did not work this time."
    }
    // Cleared on success and failure alike, after the outcome is stored.
    working.value = false
}
