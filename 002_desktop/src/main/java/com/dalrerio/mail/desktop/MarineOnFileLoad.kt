/*
 * Reads rows from the unread mails of a file entry on the IO dispatcher, then back on the caller's
 * context clears working and either fills batch or, when no rows came back, sets note.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.NoonRow
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.FileEntry
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun marineOnFileLoad(
    unread: List<MessageSummary>,
    e: FileEntry,
    working: MutableState<Boolean>,
    note: MutableState<String>,
    batch: MutableState<List<Pair<NoonRow, String>>>,
) {
    val rows = withContext(Dispatchers.IO) { marineOnFileRows(unread, e) }
    // Cleared before the branch, so both outcomes end the busy state.
    working.value = false
    when {
        rows.isEmpty() -> note.value =
            "No position, speed, ETA or ROB found in these mails; open " +
                "one and paste it under Noon reports."
        else -> batch.value = rows
    }
}
