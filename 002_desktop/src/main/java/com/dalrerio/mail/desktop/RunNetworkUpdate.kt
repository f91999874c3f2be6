package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.update.SharedUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Network-mode update check: fetches the note off the main thread, then refreshes
// the set of update names this machine offers and clears the busy flag.
suspend fun runNetworkUpdate(
    u: SharedUpdate,
    url: String,
    note: MutableState<String?>,
    shared: MutableState<Set<String>?>,
    busy: MutableState<Boolean>,
) {
    note.value = withContext(Dispatchers.IO) { downloadSharedUpdate(u, url) }
    // Names of the updates currently offered; the previous set is kept on failure.
    shared.value = runCatching { NetShare.offered().map { it.first.name }.toSet() }
        .getOrDefault(shared.value)
    busy.value = false
}
