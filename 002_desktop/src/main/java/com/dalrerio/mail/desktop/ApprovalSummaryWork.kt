package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.ApprovalSummary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the approval summary on the IO dispatcher and writes the outcome into the screen's state. */
suspend fun approvalSummaryWork(
    subject: String, from: String, to: String, cc: String, body: String,
    summary: MutableState<String>, problem: MutableState<String>, working: MutableState<Boolean>,
) {
    // Failures, including one from the note call, come back as a Result instead of escaping the IO
    // block.
    withContext(Dispatchers.IO) {
        runCatching { Ai.note("approval summary", "", subject); ApprovalSummary.summarise(Ai.apiKey().orEmpty(), Ai.prefs.model, from, to, cc, subject, body) }
    }.onSuccess {
        summary.value = it
    }.onFailure {
        // Only an AiException's message is shown. Any other failure gets the fixed text.
        problem.value = (it as? AiException)?.message ?: "AI did not work this time."
    }
    // Cleared after either outcome.
    working.value = false
}
