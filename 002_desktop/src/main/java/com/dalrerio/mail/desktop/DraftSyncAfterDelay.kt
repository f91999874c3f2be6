package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.mail.Account

import kotlinx.coroutines.delay

@Suppress("LongParameterList")
internal suspend fun draftSyncAfterDelay(
    roaming: Boolean,
    draftId: String,
    to: MutableState<String>,
    cc: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    from: MutableState<Account?>,
    fromNet: MutableState<Boolean>
) {
// After 15 seconds, sync the draft if it has content and is a local one
delay(15_000)
// State is read after the wait, so edits made during it count. Drafts that are roaming or from the
// network are never synced here.
if (hasContent(to, cc, subject, body, from, roaming) && !roaming && !fromNet.value) {
    SavedDrafts.sync(draftId)
}
}
