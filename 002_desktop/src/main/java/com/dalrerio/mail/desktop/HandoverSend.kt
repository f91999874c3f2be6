/*
 * Sends the notes on the IO dispatcher. On success it stores the returned text, closes the panel
 * and clears the notes; on failure it keeps the notes and records the message.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendHandoverNotes(
    notes: MutableState<String>,
    busy: MutableState<Boolean>,
    result: MutableState<String?>,
    panel: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    val outcome = withContext(Dispatchers.IO) { runCatching { Net.sendHandover(notes.value) } }
    // This is reset before either branch runs, so busy ends false whatever the outcome.
    busy.value = false
    outcome.onSuccess { result.value = it; panel.value = false; notes.value = "" }
    outcome.onFailure { problem.value = it.message }
}
