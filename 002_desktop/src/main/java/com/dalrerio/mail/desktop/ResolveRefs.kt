package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ack.AckMail
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.ref.RefTracking

/** Finds the message's reference, logs it in the register if enabled and sets the acknowledgement note. */
fun resolveRefs(
    registerOn: Boolean,
    detail: MessageDetail,
    refDelegate: MutableState<RefTracking.Found?>,
    message: MessageSummary,
    ackNoteDelegate: MutableState<String?>,
) {
    // A failed lookup gives null rather than throwing, so resolving carries on.
    refDelegate.value = runCatching {
        RefTracking.find(detail.refHeaders, detail.subject, Refs.allSeries(), Refs.register::refOfMessageId)
    }.getOrNull()

    // Read back from the state so the steps below use the stored value.
    val current = refDelegate.value
    // Logging needs both the register switch and a found reference.
    if (registerOn && current != null) {
        // Log the mail under its reference; failures are ignored.
        runCatching {
            Refs.register.logIn(
                current.ref,
                message.accountLabel,
                detail.from,
                detail.subject,
                detail.messageId ?: "",
                AppData.user,
            )
        }
    }

    // Receive side: this reply may acknowledge a request that went out.
    val outcome = AckDesk.look(detail, current?.ref)
    // Only Recorded and OtherRef give a note; any other outcome clears it to null.
    ackNoteDelegate.value = when (outcome) {
        is AckMail.Outcome.Recorded ->
            "Recorded: ${outcome.recipient} acknowledged (${outcome.kind.label.lowercase()})."
        is AckMail.Outcome.OtherRef ->
            "ACK-003: this reply acknowledges ${outcome.ref}, which has no open request from this " +
                "sender. Check it on the Acknowledgements page."
        else -> null
    }
}
