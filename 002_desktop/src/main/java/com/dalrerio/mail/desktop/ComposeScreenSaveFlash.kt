package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import kotlinx.coroutines.delay

/* Clears the saved mark, waits a moment and then autosaves the draft when it has content
 * and the device is not roaming, raising the saved mark again. */
internal suspend fun composeScreenSaveFlash(
    roaming: Boolean,
    draftId: String,
    netForwardOf: String,
    savedState: androidx.compose.runtime.MutableState<Boolean>,
    toState: androidx.compose.runtime.MutableState<String>,
    ccState: androidx.compose.runtime.MutableState<String>,
    subjectState: androidx.compose.runtime.MutableState<String>,
    bodyState: androidx.compose.runtime.MutableState<String>,
    fromState: androidx.compose.runtime.MutableState<Account?>,
    fromNetState: androidx.compose.runtime.MutableState<Boolean>,
    bccState: androidx.compose.runtime.MutableState<String>,
) {
    // Cleared before the wait so the saved mark stays down for the whole delay and rises again
    // only after a save actually happens.
    savedState.value = false
    delay(2500L)
    if (hasContent(toState, ccState, subjectState, bodyState, fromState, roaming) && !roaming) {
        // Network drafts record "ship-network" as their sender instead of an account id; the id is
        // null when no account is chosen.
        SavedDrafts.save(SavedDrafts.Saved(draftId, if (fromNetState.value) "ship-network" else fromState.value?.id, toState.value, ccState.value, bccState.value, subjectState.value, bodyState.value, System.currentTimeMillis(), netForwardOf))
        savedState.value = true
    }
}
