package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

// Asks for a reset on the IO dispatcher. When approved, resets sign in and calls onReset;
// otherwise the reason or the error is shown as the reset note.
internal suspend fun askResetAndApply(
    askingState: MutableState<Boolean>,
    onReset: () -> Unit,
    resetNoteState: MutableState<String?>,
) {
    val result = askResetOnIo()
    // Cleared before either outcome is handled, so the asking flag drops on success and on failure
    // alike.
    askingState.value = false
    result.onSuccess { reply ->
        if (reply.approved) {
            // Only the leading "Approved by " is dropped before trimming; a note without it is
            // passed through trimmed.
            Security.resetSignIn(reply.note.removePrefix("Approved by ").trim())
            onReset()
        } else resetNoteState.value = "SEC-006: ${reply.note}"
    }
    result.onFailure { resetNoteState.value = errorText(it) }
}
