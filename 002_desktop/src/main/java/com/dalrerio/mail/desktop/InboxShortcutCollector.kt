package com.dalrerio.mail.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Runs each keyboard [Shortcut] against the message open in the reading pane. */
internal class InboxShortcutCollector(
    private val rows: List<MessageSummary>,
    private val launchedScope: CoroutineScope,
    private val listState: LazyListState,
    private val open: MutableState<MessageSummary?>,
    private val refresh: MutableState<Int>,
    private val searchFocus: FocusRequester,
    private val toDeleted: (Net.Kept) -> Net.Kept,
    private val messages: List<MessageSummary>,
    private val mail: MutableState<List<MessageSummary>>,
    private val netHidden: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val accounts: List<Account>,
    private val note: MutableState<String>,
    private val selected: MutableState<Set<String>>,
    private val askBlock: MutableState<MessageSummary?>,
) : FlowCollector<Shortcut> {
    override suspend fun emit(shortcut: Shortcut) {
        // The message to act on is the one open in the reading pane; list
        // navigation needs no open message. The reloaded row is preferred, so a flag just set is
        // seen when the toggle chooses its direction.
        val current: MessageSummary? = open.value?.let { o -> rows.firstOrNull { keyOf(it) == keyOf(o) } ?: o }
        // idx is -1 when no message is open or the open one is no longer in rows; keys are
        // compared rather than objects, so a reloaded copy of the same message still matches.
        val idx = rows.indexOfFirst { current != null && keyOf(it) == keyOf(current) }
        when (shortcut) {
            // Shuts the open reading pane.
            Shortcut.CLOSE -> open.value = null
            // Only the change in value matters; the count itself carries no meaning.
            Shortcut.REFRESH -> refresh.value = refresh.value + 1
            // runCatching keeps a focus request that fails, such as one on an unattached
            // requester, from ending the collection.
            Shortcut.SEARCH -> launchedScope.runCatching { searchFocus.requestFocus() }
            Shortcut.NEXT -> {
                // With idx at -1 this opens the first row; past the last row getOrNull gives null
                // and nothing changes.
                val nxt = rows.getOrNull(idx + 1)
                if (nxt != null) { open.value = nxt
                    // The scroll suspends until its animation ends, so the next shortcut in the
                    // flow waits for it.
                    listState.animateScrollToItem(idx + 1) }
            }
            // idx > 0 covers both no open message (-1) and the first row, where there is nothing
            // before it.
            Shortcut.PREVIOUS -> if (idx > 0) {
                open.value = rows[idx - 1]
                listState.animateScrollToItem(idx - 1)
            }
            Shortcut.DELETE -> current?.let { m ->
                inboxRemove(messages, open, mail, netHidden, listOf(m))
                actOn(scope, netHidden, accounts, note, selected, refresh, listOf(m), "Deleted",
                    toDeleted,
                    { a, f, ms -> bulkDeleteByFolder(a, f, ms) })
            }
            Shortcut.MARK_READ -> current?.let { actOn(scope, netHidden, accounts, note, selected, refresh, listOf(it), "Marked as read",
                { k: Net.Kept -> k.copy(read = true) },
                { a, f, ms -> setSeenByFolder(a, f, ms) }) }
            // UNDERLINE marks unread as well.
            Shortcut.MARK_UNREAD, Shortcut.UNDERLINE -> current?.let { actOn(scope, netHidden, accounts, note, selected, refresh, listOf(it), "Marked as unread",
                { k: Net.Kept -> k.copy(read = false) },
                { a, f, ms -> markUnreadGroups(a, f, ms) }) }
            // Toggles the flag; the note says which way it went.
            Shortcut.FLAG -> current?.let { actOn(scope, netHidden, accounts, note, selected, refresh, listOf(it),
                if (current.flagged) "Flag removed" else "Flagged",
                { k: Net.Kept -> k.copy(flagged = !current.flagged) },
                { a, f, ms -> markFlaggedGroups(a, f, ms, !current.flagged) }) }
            // Toggle junk: recover a message in a junk folder, report any
            // other. Not for ship-network messages.
            Shortcut.JUNK -> current?.takeIf { it.accountId != "ship-network" }?.let {
                if (FolderManage.isJunk(it.folder))
                    inboxNotJunk(messages, open, mail, netHidden, scope, accounts, note, selected, refresh, it)
                else
                    inboxReportJunk(accounts, messages, open, mail, netHidden, scope, note, selected, refresh, askBlock, it)
            }
            else -> {}
        }
    }
}
