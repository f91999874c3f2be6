/*
 * Reads laytime suggestions for the file off the main thread, builds a new clock from the first
 * usable one and sets or clears the note that asks the user to check it.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.LaytimeClock
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prefill [editing] from the file's latest statements of facts. */
internal suspend fun ClientFiles.Page.fillLaytimeFromSofMail(
    zone: ZoneId,
    editing: MutableState<LaytimeClock?>,
    note: MutableState<String?>,
) {
    // Failed reads arrive as nulls and are dropped; the first remaining suggestion, in the order
    // sofMail returns them, that has a NOR wins.
    val sg = withContext(Dispatchers.IO) { laytimeSuggestions(zone) }.filterNotNull().firstOrNull { it.nor != null }
    // With no suggestion, NOR is 0L and there are no stoppages. Completion is kept only when
    // strictly after NOR: NOR 100 with completed 90 gives null.
    editing.value = LaytimeClock(fileId = entry.id, port = "", norTendered = sg?.nor ?: 0L, allowedHours = 0.0, demurragePerDay = -1.0, stoppages = sg?.stoppages ?: emptyList(), completed = sg?.completed?.takeIf { c -> sg.nor?.let { c > it } == true })
    // Setting null when no NOR was found clears any note left from an earlier fill.
    note.value =
        if (sg?.nor != null)
            "NOR, stoppages and completion taken from the latest statement of facts. Check them; waiting is " +
            "not taken as a stoppage."
        else null
}
