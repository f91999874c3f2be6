package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the archive write for one card off the UI and publishes the outcome. */
internal suspend fun runExportMailCard(
    a: Account,
    target: File,
    chosen: String?,
    progressState: MutableState<String>,
    resultState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // Never returns null; every outcome, success or failure, is a message to show.
    resultState.value = withContext(Dispatchers.IO) {
        exportAccountToFile(a, target, chosen, progressState)
    }
    busyState.value = false
    // Emptied after the result is shown so a stale counter doesn't linger.
    progressState.value = ""
}
