/*
 * Passes events from Keys.events to one ComposeScreenShortcutCollector that holds the compose
 * screen's whole state: addresses, subject, body, attachments, ack options, sender and text
 * selection. The MutableState holders are handed over as the same objects the screen uses, so
 * whatever the collector writes appears directly in that screen. This suspend function does
 * nothing but this single collect call, so it returns only when the collection ends.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange

import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.plan.Profile

/**
 * Plain values such as draftId, keptRef, inReplyTo and totalSize are fixed for the collector's
 * lifetime, so a new value needs a new call, while the MutableState arguments are read live.
 */
@Suppress("LongParameterList")
internal suspend fun composeEventCollector(
    richTextAllowed: Boolean,
    roaming: Boolean,
    draftId: String,
    netForwardOf: String,
    keptRef: String,
    inReplyTo: String,
    flyOut: () -> Unit,
    to: MutableState<String>,
    status: MutableState<String?>,
    toFocus: FocusRequester,
    subject: MutableState<String>,
    blankSubjectOk: MutableState<Boolean>,
    askBlankSubject: MutableState<Boolean>,
    pendingSendAt: MutableState<Long?>,
    fromNet: MutableState<Boolean>,
    profile: Profile,
    totalSize: Long,
    cc: MutableState<String>,
    bcc: MutableState<String>,
    body: MutableState<String>,
    checkedOnce: MutableState<Boolean>,
    files: MutableState<List<OutgoingAttachment>>,
    check: MutableState<List<OutgoingCheck.Concern>?>,
    checkFromSend: MutableState<Boolean>,
    ackLevel: MutableState<AckLevel?>,
    startNewRef: MutableState<Boolean>,
    withRef: MutableState<Boolean>,
    dueDays: MutableState<String>,
    safety: MutableState<Boolean>,
    despiteHits: MutableState<Boolean>,
    importance: MutableState<MailHeaders.Importance>,
    netAsGroup: MutableState<String>,
    from: MutableState<Account?>,
    receipt: MutableState<Boolean>,
    sendAs: MutableState<String?>,
    selection: MutableState<TextRange>,
    linkKey: MutableState<Int>,
    saved: MutableState<Boolean>
) {
// One collector instance handles every event in the stream, so any state it keeps itself lasts
// between events. The arguments go in by position and must match the constructor's order;
// neighbouring MutableState<Boolean> and MutableState<String> parameters would still compile if
// swapped.
Keys.events.collect(
    ComposeScreenShortcutCollector(
        richTextAllowed,
        roaming,
        draftId,
        netForwardOf,
        keptRef,
        inReplyTo,
        flyOut,
        to,
        status,
        toFocus,
        subject,
        blankSubjectOk,
        askBlankSubject,
        pendingSendAt,
        fromNet,
        profile,
        totalSize,
        cc,
        bcc,
        body,
        checkedOnce,
        files,
        check,
        checkFromSend,
        ackLevel,
        startNewRef,
        withRef,
        dueDays,
        safety,
        despiteHits,
        importance,
        netAsGroup,
        from,
        receipt,
        sendAs,
        selection,
        linkKey,
        saved
    )
)
}
