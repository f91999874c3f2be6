package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.update.AppUpdatePackage

/**
 * Installs a downloaded app-only package and answers how to finish, or why it failed. A failure
 * is returned as its message, never thrown.
 */
suspend fun stageUpdate(work: () -> AppUpdatePackage.Manifest, staged: MutableState<Boolean>): String =
    runCatching { work() }.fold(
        onSuccess = { manifest ->
            staged.value = true
            "Eagle Mail ${manifest.version} is ready. Restart Eagle Mail to use it; if it fails to open three times, the app goes back to 1.6.0 by itself."
        },
        onFailure = { it.message ?: "The update could not be installed." },
    )
