package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.templates.Template
import com.dalrerio.mail.core.templates.TemplateFill
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The fill task `fillForm` launches: it asks for the fields that are still blank,
 *  writes whatever came back into [values] and leaves a note on what happened. */
internal suspend fun fillFormFillTask(
    fields: List<String>,
    values: SnapshotStateMap<String, String>,
    accountId: String,
    t: Template,
    threadText: String,
    fillNote: MutableState<String>,
) {
    // Only fields that are absent or blank are sent, so text already entered is not part of the
    // request.
    val missing = fields.filter { values[it].isNullOrBlank() }
    // The request runs on the IO dispatcher so the calling thread is not blocked while waiting for
    // it.
    val result = withContext(Dispatchers.IO) { requestFill(accountId, t, missing, threadText) }
    result.onSuccess { filled ->
        for ((field, value) in filled) values[field] = value
        // An empty result still counts as success; the note then asks for manual filling instead
        // of listing labels.
        fillNote.value = if (filled.isEmpty()) "The thread does not say; fill the rest by hand."
        else "Filled from the thread: " + filled.keys.joinToString { TemplateFill.label(it) } + ". Check each before sending."
    }
    // Only an AiException shows its own message; any other failure, or a null message, gets the
    // generic note.
    result.onFailure { fillNote.value = (it as? AiException)?.message ?: "AI did not work this time." }
}
