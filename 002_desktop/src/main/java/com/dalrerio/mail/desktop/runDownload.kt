package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

/** Downloads the Offline AI file, then shows the result and clears the busy flag. */
suspend fun runDownload(
    messageState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    messageState.value = OfflineAiDesk.download()
    // The busy flag is cleared only after the result message is set.
    busyState.value = false
}
