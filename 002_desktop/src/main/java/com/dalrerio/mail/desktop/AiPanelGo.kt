package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.AiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs one AI panel job: shows [what] while [block] runs off the UI thread, then hands the text to [onDone] or shows the problem. */
internal fun aiPanelGo(
    scope: CoroutineScope, working: MutableState<String>, problem: MutableState<String>,
    accountId: String, subject: String, what: String, block: () -> String, onDone: (String) -> Unit,
) {
    working.value = what
    problem.value = ""
    scope.launch {
        withContext(Dispatchers.IO) { aiPanelGoBlock(what, accountId, subject, block) }
            .onSuccess(onDone)
            .onFailure { problem.value = (it as? AiException)?.message ?: "AI did not work this time." }
        working.value = ""
    }
}
