package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.LaytimeClock
import com.dalrerio.mail.core.organise.LaytimeClocks
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up new stoppage candidates for [clock] in the file's statements of facts, which are read on the IO
 * dispatcher. Stores them in [cands], or tells [note] when there are none.
 */
internal suspend fun loadClockRowCandidates(
    clock: LaytimeClock,
    note: (String?) -> Unit,
    page: ClientFiles.Page,
    zone: ZoneId,
    cands: MutableState<List<LaytimeClocks.Candidate>>,
) {
    val texts = withContext(Dispatchers.IO) { clockRowTexts(page) }
    // A statement that fails to parse is dropped, so one bad statement doesn't stop candidates
    // coming from the others.
    val sg = texts.mapNotNull { t -> runCatching { LaytimeClocks.suggest(t, zone) }.getOrNull() }
    val found = LaytimeClocks.candidates(clock, sg)
    // When nothing is found, cands keeps its earlier value and only the note is sent.
    if (found.isEmpty()) {
        note("No new stoppages in this file's statements of facts.")
    } else {
        cands.value = found
    }
}
