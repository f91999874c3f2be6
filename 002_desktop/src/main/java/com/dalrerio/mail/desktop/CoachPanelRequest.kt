package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.AiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ask Claude to coach a draft, in the background, and apply the result to
 * the panel's own state. Off the UI thread, so a slow or failed call cannot
 * freeze the window. It ends by clearing "working". */
suspend fun coachPanelRequest(
    accountId: String?,
    body: String,
    reader: String,
    setIdeas: (List<String>) -> Unit,
    setProblem: (String) -> Unit,
    setWorking: (Boolean) -> Unit,
) {
    // Callbacks below run back on the caller's dispatcher.
    withContext(Dispatchers.IO) {
        runCatching {
            Ai.note("coaching", accountId ?: "", "draft")
            Ai.assistant.coach(body, reader)
        }
    }.onSuccess(setIdeas).onFailure {
        // Only an AiException's message is shown as is.
        setProblem((it as? AiException)?.message ?: "AI did not work this time.")
    }
    // Reached on both paths; runCatching lets no failure escape.
    setWorking(false)
}
