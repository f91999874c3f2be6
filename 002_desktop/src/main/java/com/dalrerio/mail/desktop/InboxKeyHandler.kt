/*
 * Maps key-down events in the inbox list to message actions, acting as the Compose key callback
 * whose Boolean result says whether the event was consumed. Each action first picks its targets
 * through targetsOrOpen, then hands the shared MutableStates, a label and a server operation to
 * gone or actOn. Delete and Backspace clear the selection before handing off, while Insert keeps
 * it.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Inbox list shortcuts: Delete deletes, Ctrl+A selects all rows, Backspace archives and
 * Insert toggles the flag on the selection or, without one, on the open message.
 */
internal class InboxKeyHandler(
    private val chosen: List<MessageSummary>,
    private val toDeleted: (Net.Kept) -> Net.Kept,
    private val rows: List<MessageSummary>,
    private val openState: MutableState<MessageSummary?>,
    private val selectedState: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val noteState: MutableState<String>,
    private val pendingState: MutableState<Triple<List<MessageSummary>, String, Job>?>,
    private val leavingState: MutableState<Set<String>>,
    private val messages: List<MessageSummary>,
    private val mailState: MutableState<List<MessageSummary>>,
    private val netHiddenState: MutableState<Set<String>>,
    private val accounts: List<Account>,
    private val refreshState: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down events act, so a single press does not fire its action a second time on
        // release.
        if (e.type != KeyEventType.KeyDown) return false
        return when {
            e.key == Key.Delete -> { val targets = targetsOrOpen(chosen, openState)
                // When nothing is selected or open, false is returned so the key event is left for
                // other handlers.
                if (targets.isEmpty()) { false }
                else { clearSelection(selectedState)
                    // The label "Deleted" goes with toDeleted as the local change and
                    // bulkDeleteByFolder as the server operation.
                    gone(scope, noteState, pendingState, leavingState, messages, openState, mailState, netHiddenState, accounts, selectedState, refreshState, targets,
                        "Deleted", toDeleted, ::bulkDeleteByFolder); true } }
            // Plain A without Ctrl matches no branch and falls through to false.
            e.key == Key.A && e.isCtrlPressed -> { selectAllRows(selectedState, rows); true }
            // Messages whose accountId is "ship-network" are dropped, so a selection made only of
            // them archives nothing and returns false.
            e.key == Key.Backspace -> { val targets = targetsOrOpen(chosen, openState).filter { it.accountId != "ship-network" }
                if (targets.isEmpty()) { false }
                else { clearSelection(selectedState)
                    // Each folder's messages are archived together, from their own folder.
                    gone(scope, noteState, pendingState, leavingState, messages, openState, mailState, netHiddenState, accounts, selectedState, refreshState, targets,
                        "Archived") { a, pw, l -> for ((f, g) in l.groupBy { it.folder }) MailEngine.archive(a, pw, g.map { it.uid }, f) }; true } }
            // The flag direction comes from the targets. For example, one flagged and one
            // unflagged message give on = true and both become flagged, while two flagged messages
            // give on = false and both are unflagged.
            e.key == Key.Insert -> { val targets = targetsOrOpen(chosen, openState)
                if (targets.isEmpty()) { false }
                else { val on = targets.any { !it.flagged }
                    // The same value of on is used for the local copy and for each folder's
                    // setFlagged call, so the list and the server agree.
                    actOn(scope, netHiddenState, accounts, noteState, selectedState, refreshState, targets, if (on) "Flagged" else "Flag removed",
                        { k -> k.copy(flagged = on) }, { a, pw, l -> for ((f, g) in l.groupBy { it.folder }) MailEngine.setFlagged(a, pw, g.map { it.uid }, on, f) }); true } }
            else -> false
        }
    }
}

/** Targets for key handlers: the multi-selection when present, otherwise the open message. */
private fun targetsOrOpen(chosen: List<MessageSummary>, openState: MutableState<MessageSummary?>): List<MessageSummary> = chosen.ifEmpty { listOfNotNull(openState.value) }
private fun clearSelection(selectedState: MutableState<Set<String>>) { selectedState.value = emptySet() }
/**
 * Replaces any existing selection with one key per row of rows.
 */
private fun selectAllRows(selectedState: MutableState<Set<String>>, rows: List<MessageSummary>) { selectedState.value = rows.map { keyOf(it) }.toSet() }
