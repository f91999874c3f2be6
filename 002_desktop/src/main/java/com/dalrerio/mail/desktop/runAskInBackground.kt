package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the on-computer AI on the IO dispatcher, then shows the answer and clears the busy flag. */
suspend fun runAskInBackground(
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // The non-suspending ask runs on IO, and the state writes below run back in the caller's
    // context.
    messageState.value = withContext(Dispatchers.IO) { askOfflineAi() }
    busyState.value = false
}
