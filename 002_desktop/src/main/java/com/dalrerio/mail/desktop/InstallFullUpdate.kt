package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import java.io.File

/**
 * Installs a whole-program update on top of the app already on the computer and returns the
 * note the result pane shows: how to finish, or the reason the install failed. Whatever is
 * thrown is caught as a note.
 */
suspend fun installFullUpdate(f: File, fullReady: MutableState<String?>): String =
    runCatching { InPlaceUpdate.install(f) }.fold(
        onSuccess = { u ->
            fullReady.value = u.version
            "Eagle Mail ${u.version} is ready. Tap Restart now to finish; your mail, accounts and settings stay as they are."
        },
        onFailure = { it.message ?: "The update could not be installed." },
    )
