package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the edited account with its trimmed label off the UI. The outcome becomes the note;
 * when no note comes back, [onDone] runs.
 */
internal suspend fun saveEditedAccount(
    a: Account,
    onDone: () -> Unit,
    labelState: MutableState<String>,
    oauth: Boolean,
    pwState: MutableState<String>,
    noteState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // Surrounding spaces are dropped from the label before saving; the other fields go through as
    // they were.
    val updated = a.copy(label = labelState.value.trim())
    val problem = withContext(Dispatchers.IO) { saveAccountEdit(updated, oauth, a, pwState) }
    noteState.value = problem
    // Busy is cleared whether or not the save failed; only a null note closes the editor.
    busyState.value = false
    if (noteState.value == null) onDone()
}
