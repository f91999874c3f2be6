package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import java.io.File

/** Copies the AI file to the given target; a null result means the copy succeeded. */
suspend fun runCopyTo(
    file: File,
    messageState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    var answer: String? = OfflineAiDesk.copyTo(file)
    // Null means the copy succeeded; any other text is shown exactly as returned.
    if (answer == null) {
        answer = "Copied. On the other PC, choose Load from a folder or USB."
    }
    messageState.value = answer
    busyState.value = false
}
