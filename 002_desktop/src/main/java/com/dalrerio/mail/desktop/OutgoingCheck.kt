/*
 * Runs the assistant's outgoing check on the draft on the IO dispatcher, then writes the returned
 * notes to aiNotes or an error message to problem, and clears working.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.AiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the outgoing review off the UI thread; outcome lands via the setters. */
suspend fun runOutgoingCheck(
    accountId: String,
    subject: String,
    to: String,
    body: String,
    aiNotes: MutableState<List<String>>,
    problem: MutableState<String>,
    working: MutableState<Boolean>,
) {
    // Because runCatching sits inside withContext, a failed check comes back as a Result rather
    // than a throw, and the setters run back in the caller's context.
    withContext(Dispatchers.IO) {
        runCatching { Ai.assistant.checkOutgoing(to, subject, body) }
    }
        .onSuccess { aiNotes.value = it }
        .onFailure { problem.value = (it as? AiException)?.message ?: "AI did not work this time." }
    working.value = false
}
