/*
 * Runs the AI approval summary on the IO dispatcher and reports the outcome through three
 * callbacks; approvalSummaryWork adapts those callbacks to Compose MutableState values.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.ApprovalSummary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the approval summary on the IO dispatcher and writes the outcome into the screen's state. */
suspend fun summariseMail(
    subject: String, from: String, to: String, cc: String, body: String,
    summary: (String) -> Unit, problem: (String) -> Unit, working: (Boolean) -> Unit,
) {
    withContext(Dispatchers.IO) {
        // A failure from either the note or the summarise call is caught here rather than escaping
        // the coroutine.
        runCatching { Ai.note("approval summary", "", subject); ApprovalSummary.summarise(Ai.apiKey().orEmpty(), Ai.prefs.model, from, to, cc, subject, body) }
    }.onSuccess {
        summary(it)
    }.onFailure {
        // Only an AiException's message is shown; any other failure gets the fixed fallback text.
        problem((it as? AiException)?.message ?: "AI did not work this time.")
    }
    // Runs after either outcome, so the working flag is cleared once the summary or problem has
    // been set.
    working(false)
}

/** [summariseMail] writing into the screen's states. */
suspend fun approvalSummaryWork(
    subject: String, from: String, to: String, cc: String, body: String,
    summary: MutableState<String>, problem: MutableState<String>, working: MutableState<Boolean>,
) = summariseMail(subject, from, to, cc, body, { summary.value = it }, { problem.value = it }, { working.value = it })
