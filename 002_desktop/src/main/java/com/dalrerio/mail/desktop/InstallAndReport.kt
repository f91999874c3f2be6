/*
 * Runs installUpdate on the IO dispatcher, stores its result in note, then clears busy.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.update.SharedUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installAndReport(
    mine: SharedUpdate,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A null note means the install succeeded.
    note.value = withContext(Dispatchers.IO) { installUpdate(mine) }
    busy.value = false
}
