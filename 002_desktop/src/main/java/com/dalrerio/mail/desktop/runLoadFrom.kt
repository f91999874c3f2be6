package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import java.io.File

/** Loads the Offline AI from the given file, then shows the result and clears the busy flag. */
suspend fun runLoadFrom(
    file: File,
    messageState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    messageState.value = OfflineAiDesk.loadFrom(file)
    // The message is set first, so busy is cleared only once the result is shown.
    busyState.value = false
}
