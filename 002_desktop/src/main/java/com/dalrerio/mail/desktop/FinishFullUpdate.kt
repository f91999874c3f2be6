package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Once a whole-program update has been fetched, installs it on the IO dispatcher and writes the
 * panel's state: the note (how to finish), and the back target, or null when there is none.
 */
suspend fun finishFullUpdate(
    f: File,
    fullReady: MutableState<String?>,
    note: MutableState<String?>,
    backTo: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    note.value = withContext(Dispatchers.IO) { installFullUpdate(f, fullReady) }
    // If looking up the back target throws, it is left null and the note stays as written.
    backTo.value = runCatching { InPlaceUpdate.goBackTarget() }.getOrNull()
    // Busy is cleared only once both the note and the back target are set.
    busy.value = false
}
