package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.update.Release
import com.dalrerio.mail.core.update.UpdateCheck
import com.dalrerio.mail.core.update.UpdateRoute

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the update check and, for a newer version, prompts the user to download it. */
suspend fun loadUpdateCheck(
    result: MutableState<UpdateCheck.Result>,
    busy: MutableState<Boolean>,
    askDownload: MutableState<Release?>,
    askRoute: MutableState<UpdateRoute?>,
) {
    // The check runs on the IO dispatcher so its network work stays off the caller's thread.
    val checked = withContext(Dispatchers.IO) { checkForUpdate() }
    result.value = checked
    // Busy is cleared whatever the result, before any dialog opens.
    busy.value = false
    // In quiet robot mode no download dialog is opened.
    if (checked is UpdateCheck.Result.Available && !Robot.quiet) {
        askDownload.value = checked.release
        // The route to offer alongside the download dialog.
        askRoute.value = bestRoute(checked.release)
    }
}
