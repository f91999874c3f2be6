/*
 * Turns each keyboard shortcut emitted by a flow into a compose-screen action: sending, rich-text
 * formatting, or saving a draft. The collector holds the screen's mutable states and reads their
 * current values at the moment a shortcut arrives. A send hands every state to composeScreenSend.
 * Formatting rewrites the body and selection together through wrapMark, or bumps the link key. A
 * save writes a SavedDrafts record and raises the saved mark.
 */
package com.dalrerio.mail.desktop

import androidx.compose.ui.text.TextRange
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.plan.Profile
import kotlinx.coroutines.flow.FlowCollector

/**
 * The constructor keeps the state holders themselves rather than snapshots of their values, so
 * reads and writes in emit always see and change what the screen currently shows.
 */
internal class ComposeScreenShortcutCollector(
    private val richTextAllowed: Boolean,
    private val roaming: Boolean,
    private val draftId: String,
    private val netForwardOf: String,
    private val keptRef: String?,
    private val inReplyTo: String?,
    private val flyOut: () -> Unit,
    private val toState: androidx.compose.runtime.MutableState<String>,
    private val statusState: androidx.compose.runtime.MutableState<String?>,
    private val toFocus: androidx.compose.ui.focus.FocusRequester,
    private val subjectState: androidx.compose.runtime.MutableState<String>,
    private val blankSubjectOkState: androidx.compose.runtime.MutableState<Boolean>,
    private val askBlankSubjectState: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingSendAtState: androidx.compose.runtime.MutableState<Long?>,
    private val fromNetState: androidx.compose.runtime.MutableState<Boolean>,
    private val profile: Profile,
    private val totalSize: Long,
    private val ccState: androidx.compose.runtime.MutableState<String>,
    private val bccState: androidx.compose.runtime.MutableState<String>,
    private val bodyState: androidx.compose.runtime.MutableState<String>,
    private val checkedOnceState: androidx.compose.runtime.MutableState<Boolean>,
    private val filesState: androidx.compose.runtime.MutableState<List<OutgoingAttachment>>,
    private val checkState: androidx.compose.runtime.MutableState<List<OutgoingCheck.Concern>?>,
    private val checkFromSendState: androidx.compose.runtime.MutableState<Boolean>,
    private val ackLevelState: androidx.compose.runtime.MutableState<AckLevel?>,
    private val startNewRefState: androidx.compose.runtime.MutableState<Boolean>,
    private val withRefState: androidx.compose.runtime.MutableState<Boolean>,
    private val dueDaysState: androidx.compose.runtime.MutableState<String>,
    private val safetyState: androidx.compose.runtime.MutableState<Boolean>,
    private val despiteHitsState: androidx.compose.runtime.MutableState<Boolean>,
    private val importanceState: androidx.compose.runtime.MutableState<MailHeaders.Importance>,
    private val netAsGroupState: androidx.compose.runtime.MutableState<String>,
    private val fromState: androidx.compose.runtime.MutableState<Account?>,
    private val receiptState: androidx.compose.runtime.MutableState<Boolean>,
    private val sendAsState: androidx.compose.runtime.MutableState<String?>,
    private val selectionState: androidx.compose.runtime.MutableState<TextRange>,
    private val linkKeyState: androidx.compose.runtime.MutableState<Int>,
    private val savedState: androidx.compose.runtime.MutableState<Boolean>,
) : FlowCollector<Shortcut> {
    // The three checks are separate ifs, so every shortcut is tested against each of them; SEND
    // and SAVE_DRAFT fall into the else branch of the formatting when and change nothing there.
    override suspend fun emit(value: Shortcut) {
        // The send shortcut sends the message.
        if (value == Shortcut.SEND) {
            // The arguments are positional and must follow composeScreenSend's parameter order
            // exactly; roaming and netForwardOf sit among the states, and null is passed as the
            // final argument.
            composeScreenSend(
                keptRef, inReplyTo, draftId, flyOut,
                toState, statusState, toFocus, subjectState,
                blankSubjectOkState, askBlankSubjectState, pendingSendAtState, fromNetState,
                netForwardOf, profile, roaming, totalSize,
                ccState, bccState, bodyState, checkedOnceState,
                filesState, checkState, checkFromSendState, ackLevelState,
                startNewRefState, withRefState, dueDaysState, safetyState, despiteHitsState,
                importanceState, netAsGroupState, fromState, receiptState, sendAsState, null,
            )
        }
        // Formatting shortcuts wrap the selection in the matching mark (the link shortcut
        // bumps the link key). They apply only to rich-text bodies of non-network sends.
        if (!fromNetState.value && richTextAllowed) {
            when (value) {
                // wrapMark gets the current body and selection and returns the new text t and
                // range r through the lambda, and both are written back so the selection matches
                // the rewritten text.
                Shortcut.BOLD -> wrapMark(bodyState.value, selectionState.value, "**") { t, r ->
                    bodyState.value = t
                    selectionState.value = r
                }
                Shortcut.ITALIC -> wrapMark(bodyState.value, selectionState.value, "*") { t, r ->
                    bodyState.value = t
                    selectionState.value = r
                }
                Shortcut.UNDERLINE -> wrapMark(bodyState.value, selectionState.value, "__") { t, r ->
                    bodyState.value = t
                    selectionState.value = r
                }
                // Only the change matters here: incrementing gives the key a new value on every
                // press, even repeated ones, and nothing else is passed along.
                Shortcut.LINK -> linkKeyState.value = linkKeyState.value + 1
                else -> Unit // no rich mark
            }
        }
        // The save shortcut stores the current state as a draft unless it is empty or the device is roaming;
        // non-network drafts are also queued for a later sync.
        if (value == Shortcut.SAVE_DRAFT && hasContent(toState, ccState, subjectState, bodyState, fromState, roaming) && !roaming) {
            // The sender field is "ship-network" for network sends and otherwise the chosen
            // account's id, which is null when no account is selected; the record is stamped with
            // the current wall-clock milliseconds.
            SavedDrafts.save(SavedDrafts.Saved(draftId, if (fromNetState.value) "ship-network" else fromState.value?.id, toState.value, ccState.value, bccState.value, subjectState.value, bodyState.value, System.currentTimeMillis(), netForwardOf))
            savedState.value = true
            // Network drafts are stored locally only, while drafts from an account are also handed
            // to SavedDrafts.syncLater under the same draftId.
            if (!fromNetState.value) SavedDrafts.syncLater(draftId)
        }
    }
}
