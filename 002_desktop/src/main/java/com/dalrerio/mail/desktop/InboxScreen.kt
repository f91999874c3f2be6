/*
 * Shows the mail screen in three panes: places and folders, the filtered rows with search, filter
 * chips, the bulk bar and the undo strips, and the reader for the open mail. A LaunchedEffect
 * keyed on the place, the refresh counter, the search and its AI reading fetches rows through
 * inboxFetch into mail. Those rows are merged with the kept network rows minus netHidden, then cut
 * down by inboxRows, the snooze split and ignored conversations, with pinned rows first. actions
 * builds each row's menu: deletes and archives go through gone and wait out the undo time, and
 * other changes go through actOn. Both helpers read and write the state held at the top of
 * InboxScreen directly.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.SearchIntent
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.notes.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The mail list: folders on the left, the rows of the [place] in the middle, the open mail on the
 * right. Network mail joins the rows; deletes wait for the undo time.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun InboxScreen(place: MutableState<Place>, registerOn: Boolean, onCompose: (Draft) -> Unit) {
    // Jobs launched from this scope, the undo wait in gone included, end when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // A counter: bumping it reloads the account list and, as a key of the fetch effect, the rows.
    val refresh = remember { mutableStateOf(0) }
    // Read again only when refresh changes, so a newly added account shows after the next refresh.
    val accounts = remember(refresh.value) { Accounts.all() }
    val mail = remember { mutableStateOf<List<MessageSummary>>(emptyList()) }
    val problems = remember { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf<MessageSummary?>(null) }
    // Ticks are held by keyOf key, not by object, so they still match after a reload brings new
    // row objects.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val note = remember { mutableStateOf("") }
    // The one delete or archive waiting out its undo time: its rows, label and job. A second gone
    // replaces it, and the first job then runs with no Undo left for it.
    val pending = remember { mutableStateOf<Triple<List<MessageSummary>, String, Job>?>(null) }
    // Keys of rows taken out of view whose action has not run yet. inboxRows drops them, so a
    // reload during the undo time does not bring them back.
    val leaving = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Network keys, the folder without its net: prefix, kept out of the merged rows while an
    // action on them waits.
    val netHidden = remember { mutableStateOf<Set<String>>(emptySet()) }
    val askBlock = remember { mutableStateOf<MessageSummary?>(null) }
    val query = remember { mutableStateOf("") }
    // query is the text in the box. searched is what was submitted, and only searched drives the
    // fetch. It is set by EnterKeySearch and the hand-offs below, and emptied when the box is
    // cleared.
    val searched = remember { mutableStateOf("") }
    val aiIntent = remember { mutableStateOf<SearchIntent?>(null) }
    val quick = remember { mutableStateOf(Quick.ALL) }
    // Raw text of a mail for the Original mail dialog; null keeps the dialog closed.
    val original = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val searchFocus = remember { FocusRequester() }
    val listFocus = remember { FocusRequester() }
    // The kept-copy change for a delete: the network message moves into Net.DELETED.
    val toDeleted: (Net.Kept) -> Net.Kept = { k -> k.copy(folder = Net.DELETED) }

    // The unified fetch: again on a new place, a refresh, a search or its AI reading.
    LaunchedEffect(place.value, refresh.value, searched.value, aiIntent.value) {
        loading.value = true
        // Failing accounts come back as lines in r.problems rather than as an exception, so one
        // bad account still leaves the others' rows.
        val r = inboxFetch(place.value, accounts, searched.value, aiIntent.value)
        // A list at its top stays there: new mail shows as the first row rather than above the one that was.
        val atTop = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
        // atTop is taken before this assignment because the first visible index refers to the old
        // rows. Without the scroll request, new rows above would sit off-screen above the old
        // first row.
        mail.value = r.rows
        if (atTop) listState.requestScrollToItem(0)
        // What the list brought is on this PC: the quote check, the thread and open by Message-ID read it from the index.
        // Inbox mail the watcher has not passed yet stays fresh, so the rules and the new-mail notice still see it.
        Organiser.index.put(r.rows.filter { !it.folder.equals("INBOX", true) || NewMailWatch.passed(it) })
        problems.value = r.problems
        // A newer key cancels this run before it gets here, and the newer run clears loading when
        // it finishes.
        loading.value = false
    }
    // Loads folder lists only for accounts with nothing cached. The effect runs again when the
    // account list changes.
    LaunchedEffect(accounts) { accounts.forEach { if (FolderCache.folders[it.id] == null) FolderCache.load(it) } }
    // The AI reading of a typed search, where the assistant is on.
    LaunchedEffect(searched.value) {
        // Cleared first so the fetch for a new search starts without the old reading. When a
        // reading arrives, the fetch runs a second time, since aiIntent is one of its keys.
        aiIntent.value = null
        // Asked only when at least one account has the assistant on. refreshAiIntent writes its
        // result into aiIntent.
        if (searched.value.isNotBlank() && accounts.any { Ai.claudeOn(it.id) }) refreshAiIntent(query, aiIntent)
    }
    // Hand-offs from elsewhere: a preset search, a mail to open, a search for a reference.
    val preset by MailSearch.preset.collectAsState()
    // The preset goes back to null once taken, so the same text sent again counts as a new value
    // and is searched again.
    LaunchedEffect(preset) { preset?.let { query.value = it; searched.value = it; MailSearch.preset.value = null } }
    // Each hand-off is set back to null once taken, so it acts only once.
    LaunchedEffect(MailJump.pending, MailJump.search) {
        MailJump.pending?.let { open.value = it; MailJump.pending = null }
        MailJump.search?.let { query.value = it; searched.value = it; MailJump.search = null }
    }

    // A change in the kept network messages rebuilds the merged list below.
    val kept by Net.messages.collectAsState()
    // Remembered on the fetched mail, the kept network list, the hidden keys and the place. The
    // network rows for the place, minus the hidden ones, join the mail, and all are sorted newest
    // first.
    val messages = remember(mail.value, kept, netHidden.value, place.value) {
        (mail.value + netRowsFor(place.value, kept, Net.address).filter { it.folder.removePrefix("net:") !in netHidden.value })
            .sortedByDescending { it.date }
    }
    // Pins, categories and ignored conversations change the rows.
    Organiser.version
    // Filters run in order: inboxRows (leaving, place, quick chip, AI flags), then the snooze
    // split, then ignored conversations, then pins. A row shows in Snoozed only with a snooze time
    // and elsewhere only without one. Ignored conversations come back while a search is on. The
    // sort is stable, so pinned rows (true) come first and each group keeps its newest-first
    // order.
    val rows = inboxRows(messages, place.value, quick.value, accounts, leaving.value, aiIntent.value)
        .filter { (Organiser.index.snoozedUntil(it.messageId) != null) == (place.value == Place.SNOOZED) }
        .let { l -> val ign = Organiser.index.ignoredConversations(); if (ign.isEmpty() || searched.value.isNotBlank()) l else l.filter { Organiser.index.conversationKey(it) !in ign } }
        .sortedByDescending { Organiser.index.isPinned(it.messageId) }
    // Only ticked rows still in view: a ticked row hidden by a chip or filter is left out of bulk
    // actions.
    val chosen = rows.filter { keyOf(it) in selected.value }

    // Keyed on rows: each new list cancels the old collector and starts one that sees the rows now
    // shown.
    LaunchedEffect(rows) {
        Keys.events.collect(InboxShortcutCollector(rows, this, listState, open, refresh, searchFocus, toDeleted, rows, mail,
            netHidden, scope, accounts, note, selected, askBlock))
    }

    // Actions that do not apply are null. A network row has no junk, not junk, forward as
    // attachment, edit as new, original or archive. A row whose account is no longer listed has no
    // edit as new.
    fun actions(m: MessageSummary): RowActions {
        val a = accounts.firstOrNull { it.id == m.accountId }
        // Nothing happens when the row's account is gone. A failed fetch of the raw bytes shows in
        // the note.
        fun raw(then: (ByteArray) -> Unit) {
            a ?: return
            scope.launch { fetchRaw(a, m).onSuccess(then).onFailure { note.value = MailEngine.describeFor(a, it) } }
        }
        // Opens New mail with the whole message attached as a message/rfc822 .eml, named from the
        // subject through safeName.
        fun asAttachment(subject: String, to: String) = raw { bytes ->
            val d = Draft(accountId = m.accountId, to = to, subject = subject,
                files = listOf(OutgoingAttachment(safeName(m.subject) + ".eml", "message/rfc822", bytes)))
            onCompose(d)
        }
        val net = m.accountId == "ship-network"
        return RowActions(
            pin = { on -> Organiser.index.pin(m.messageId, on); Organiser.changed() },
            category = { c, on -> Organiser.index.setCategory(m.messageId, c, on); Organiser.changed() },
            snooze = { until ->
                Organiser.index.snooze(m.messageId, until); Organiser.changed()
                note.value = "Snoozed until " + SimpleDateFormat("EEE d MMM HH:mm").format(Date(until))
            },
            focused = { on -> Organiser.index.teachFocused(m.fromAddress, on); Organiser.changed() },
            ignore = { on ->
                Organiser.index.ignore(Organiser.index.conversationKey(m), on); Organiser.changed()
                note.value = if (on) "This conversation is ignored." else "This conversation is no longer ignored."
            },
            block = { askBlock.value = m },
            sweep = {
                if (a != null) scope.launch {
                    // null means the search failed. The rows found then go through gone like a
                    // delete, so the sweep waits out the undo time and can be taken back.
                    val same = findSameSenderMessages(a, m)
                    if (same == null) note.value = "Could not find that sender's mail."
                    else gone(scope, note, pending, leaving, rows, open, mail, netHidden, accounts, selected, refresh, same,
                        "Swept ${same.size} from ${m.fromAddress}", toDeleted, ::bulkDeleteByFolder)
                }
            },
            quickStep = { step -> actOn(scope, netHidden, accounts, note, selected, refresh, listOf(m), step.name, { it }) { ac, pw, l -> runQuickStep(step, ac, pw, l) } },
            phishing = {
                val to = MailPrefs.state.securityAddress
                if (to.isBlank()) note.value = "Set the company security desk address in Settings › Security first."
                else asAttachment("Phishing report: " + m.subject, to).also { PhishingReport.started("Phishing report: " + m.subject, m) }
            },
            task = { Organiser.tasks.fromMail(m); note.value = "Added to tasks." },
            note = {
                val now = System.currentTimeMillis()
                Organiser.notes.save(Note(text = m.subject, aboutMessageId = m.messageId, created = now, updatedAt = now))
                note.value = "Note added."
            },
            junk = if (net || FolderManage.isJunk(m.folder)) null else {
                { inboxReportJunk(accounts, rows, open, mail, netHidden, scope, note, selected, refresh, askBlock, m) }
            },
            notJunk = if (!net && FolderManage.isJunk(m.folder)) {
                { inboxNotJunk(rows, open, mail, netHidden, scope, accounts, note, selected, refresh, m) }
            } else null,
            // A mail held by the payment shield is not passed on, as the reader's Reply and Forward refuse it.
            forwardAsAttachment = if (net) null else { { if (Shield.isHeld(m)) note.value = Shield.held else asAttachment("Fw: " + m.subject, "") } },
            editAsNew = if (net || a == null) null else {
                {
                    // A mail held by the shield is refused before any server call. Otherwise the
                    // mail is opened without marking it seen.
                    if (Shield.isHeld(m)) note.value = Shield.held else scope.launch {
                        runCatching {
                            val d = MailEngine.open(a, Accounts.password(a.id) ?: error("The password is not saved on this PC."), m.uid, m.folder, markSeen = false)
                            // The body takes plain text first, then the HTML as text, then empty.
                            // Only To, Cc, subject and body carry over, with no files.
                            onCompose(Draft(accountId = a.id, to = d.to, cc = d.cc, subject = d.subject, body = d.text ?: d.html?.let(::htmlAsText) ?: ""))
                        }.onFailure { note.value = MailEngine.describeFor(a, it) }
                    }
                }
            },
            original = if (net) null else { { raw { original.value = String(it, Charsets.UTF_8) } } },
            archive = if (net) null else { {
                // Uids are grouped by folder because each archive call takes one source folder.
                gone(scope, note, pending, leaving, rows, open, mail, netHidden, accounts, selected, refresh, listOf(m), "Archived", { it }) { ac, pw, l ->
                    for ((f, g) in l.groupBy { it.folder }) MailEngine.archive(ac, pw, g.map { it.uid }, f)
                }
            } },
            delete = { gone(scope, note, pending, leaving, rows, open, mail, netHidden, accounts, selected, refresh, listOf(m), "Deleted", toDeleted, ::bulkDeleteByFolder) },
        )
    }

    // Refresh is always offered. The other ribbon commands appear only while a mail is open.
    OfferCommands(open.value, buildMap {
        put(Cmd.REFRESH) { refresh.value++ }
        // The ribbon runs the open mail's row actions: delete and archive wait for the undo time as the row menu's do.
        open.value?.let { m ->
            val acts = actions(m)
            acts.delete?.let { put(Cmd.DELETE, it) }
            // Flag and unread are sent as shortcuts, so the shortcut collector does the work on
            // its current rows.
            put(Cmd.FLAG) { Keys.emit(Shortcut.FLAG); Unit }
            put(Cmd.UNREAD) { Keys.emit(Shortcut.MARK_UNREAD); Unit }
            // Setting SnoozeAsk.acts opens the snooze dialog at the end of the screen for this
            // mail.
            put(Cmd.SNOOZE) { SnoozeAsk.acts = acts }
            acts.archive?.let { put(Cmd.ARCHIVE, it) }
        }
    })

    // Keys pressed anywhere in the three panes reach InboxKeyHandler with the ticked rows and the
    // shared state.
    Row(Modifier.fillMaxWidth().fillMaxHeight()
        .onKeyEvent(InboxKeyHandler(chosen, toDeleted, rows, open, selected, scope, note, pending, leaving, rows, mail, netHidden, accounts, refresh))) {
        // A fixed 230 dp column. The list takes one share of the rest, and the reader, when open,
        // takes 1.3.
        FolderPane(place, accounts, note, refresh, Modifier.width(230.dp).fillMaxHeight())
        Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Clearing the box ends the search at once. Typed text searches only when
            // EnterKeySearch submits it.
            OutlinedTextField(query.value, { query.value = it; if (it.isBlank()) searched.value = "" },
                Modifier.fillMaxWidth().focusRequester(searchFocus).onKeyEvent(EnterKeySearch(query, searched)),
                placeholder = { Text("Search mail (Enter)") }, singleLine = true)
            // The AI reading of the search, shown only when not blank.
            aiIntent.value?.reading?.takeIf { it.isNotBlank() }?.let { Text("✦ $it", style = MaterialTheme.typography.labelMedium) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Quick.entries.forEach { q -> FilterChip(quick.value == q, { quick.value = q }, { Text(q.label) }) }
            }
            // The bulk bar shows while at least one visible row is ticked.
            if (chosen.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${chosen.size} ticked", Modifier.weight(1f))
                // t keeps the ticked rows before the ticks are cleared, and gone then takes them
                // out of view.
                TextButton(onClick = {
                    val t = chosen; selected.value = emptySet()
                    gone(scope, note, pending, leaving, rows, open, mail, netHidden, accounts, selected, refresh, t, "Deleted", toDeleted, ::bulkDeleteByFolder)
                }) { Text("Delete") }
                // Network rows get read = true in the kept copy. Mail rows go through
                // setSeenByFolder for each account.
                TextButton(onClick = {
                    actOn(scope, netHidden, accounts, note, selected, refresh, chosen, "Marked as read", { it.copy(read = true) }, ::setSeenByFolder)
                }) { Text("Read") }
                // If any ticked row is unflagged, all of them get flagged; only when every one is
                // flagged are the flags removed. Two flagged and one not gives Flagged for all
                // three.
                TextButton(onClick = {
                    val on = chosen.any { !it.flagged }
                    actOn(scope, netHidden, accounts, note, selected, refresh, chosen, if (on) "Flagged" else "Flag removed", { it.copy(flagged = on) }) { a, pw, l ->
                        markFlaggedGroups(a, pw, l, on)
                    }
                }) { Text("Flag") }
            }
            // The strip goes when the wait ends, since gone clears pending if it still holds its
            // job, or when Undo runs.
            pending.value?.let { (list, label, _) ->
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("$label: ${list.size}", Modifier.weight(1f))
                    // Cancels the job, puts mail rows back sorted by date, unhides network rows
                    // and clears their leaving keys.
                    TextButton(onClick = { undoGone(pending, leaving, mail, netHidden) }) { Text("Undo") }
                }
            }
            if (note.value.isNotBlank()) Text(note.value, style = MaterialTheme.typography.labelMedium)
            // What the folder dialogs and the outbox last did.
            if (Outbox.lastNote.isNotBlank()) Text(Outbox.lastNote, style = MaterialTheme.typography.labelMedium)
            // The mail just sent, while it still waits out the undo time: Undo takes it back into New mail.
            Outbox.justQueued?.takeIf { q -> Outbox.items.any { it.id == q.id } }?.let { q ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Sending \"${q.subject}\"", Modifier.weight(1f))
                    // justQueued is cleared first so the strip goes. A non-null result from undo
                    // means the item was still queued, and it reopens in New mail.
                    TextButton(onClick = { Outbox.justQueued = null; Outbox.undo(q.id)?.let { onCompose(Outbox.asDraft(it)) } }) { Text("Undo") }
                }
            }
            // The same strip for mail queued on the ship network.
            NetOutbox.justQueued?.takeIf { q -> NetOutbox.items.any { it.id == q.id } }?.let { q ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Sending \"${q.subject}\"", Modifier.weight(1f))
                    TextButton(onClick = { NetOutbox.justQueued = null; NetOutbox.undo(q.id)?.let { onCompose(NetOutbox.asDraft(it)) } }) { Text("Undo") }
                }
            }
            // One red line for each account that failed in the last fetch.
            problems.value.forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
            // Drafts and Outbox are held on this PC, so they take the list's place, and
            // return@Column skips the mail rows below.
            if (place.value == Place.OUTBOX || place.value == Place.DRAFTS) {
                LocalMail(place.value, onCompose, Modifier.weight(1f))
                return@Column
            }
            // The note checks loading first, then no accounts, then an empty place. The empty list
            // is still laid out after it.
            if (rows.isEmpty()) EmptyNote(if (loading.value) "Loading…" else if (accounts.isEmpty()) "No mail account yet." else "Nothing here.")
            // Focusable so a row that opens can hand focus to the list for keyboard use.
            LazyColumn(Modifier.weight(1f).focusRequester(listFocus).focusable(), state = listState) {
                // Keyed by keyOf, so each row keeps its own menu state with its message when rows
                // move.
                items(rows, key = { keyOf(it) }) { m ->
                    MailRow(m, open.value?.let { keyOf(it) == keyOf(m) } == true, keyOf(m) in selected.value,
                        onTick = { on -> selected.value = if (on) selected.value + keyOf(m) else selected.value - keyOf(m) },
                        onOpen = {
                            open.value = m; runCatching { listFocus.requestFocus() }
                            // The reader marks it read on the server; the row follows.
                            if (!m.seen) mail.value = mail.value.map { if (keyOf(it) == keyOf(m)) it.copy(seen = true) else it }
                        }, acts = actions(m))
                }
            }
        }
        // The reader pane appears only while a mail is open.
        open.value?.let { m ->
            Box(Modifier.weight(1.3f).fillMaxHeight().padding(start = 8.dp)) {
                // Network mail opens in NetReader. Its changes go to the kept copy under the key
                // without the net: prefix, then the reader closes.
                if (m.accountId == "ship-network") {
                    NetReader(m, registerOn, onCompose) { label, f ->
                        Net.change(listOf(m.folder.removePrefix("net:")), "Network message: $label", f)
                        open.value = null
                    }
                } else {
                    // Both close callbacks shut the reader and refresh the list. The thread falls
                    // back to the mail alone, and picking a member of it opens that mail.
                    Reader(m, registerOn, onCompose, { open.value = null; refresh.value++ }, { open.value = null; refresh.value++ },
                        Organiser.index.thread(m).ifEmpty { listOf(m) }, { open.value = it })
                }
            }
        }
    }

    // The dialogs come after the layout, each shown while its state is set.
    SnoozeAsk.acts?.let { acts -> SnoozeDialog(acts) }
    // After a phishing report, asks whether to move the mail to Junk. The outcome goes to the note
    // and the list refreshes.
    PhishingReport.askJunk?.let { m ->
        AlertDialog(
            onDismissRequest = { PhishingReport.askJunk = null },
            title = { Text("Move the reported mail to Junk?") },
            text = { Text(m.subject) },
            confirmButton = { Button(onClick = { PhishingReport.askJunk = null; PhishingReport.moveToJunk(m) { note.value = it; refresh.value++ } }) { Text("Move to Junk") } },
            dismissButton = { TextButton(onClick = { PhishingReport.askJunk = null }) { Text("Keep") } },
        )
    }
    // Set by Report junk and by Block sender. When the account is gone, the dialog just closes.
    askBlock.value?.let { m ->
        AlertDialog(
            onDismissRequest = { askBlock.value = null },
            title = { Text("Block ${m.fromAddress}?") },
            text = { Text("Their mail will go to Junk from now on.") },
            confirmButton = {
                Button(onClick = {
                    askBlock.value = null
                    val a = accounts.firstOrNull { it.id == m.accountId } ?: return@Button
                    scope.launch {
                        // Runs off the screen's thread. The note gets either the success line or
                        // the described error.
                        note.value = withContext(Dispatchers.IO) {
                            runCatching { blockSenderToJunk(a, Accounts.password(a.id) ?: error("The password is not saved on this PC."), m); "Blocked ${m.fromAddress}." }
                                .getOrElse { MailEngine.describeFor(a, it) }
                        }
                    }
                }) { Text("Block") }
            },
            dismissButton = { TextButton(onClick = { askBlock.value = null }) { Text("Don't block") } },
        )
    }
    // Only the first 200,000 characters of the raw mail are shown, read as UTF-8.
    original.value?.let { raw ->
        AlertDialog(
            onDismissRequest = { original.value = null },
            title = { Text("Original mail") },
            text = { Text(raw.take(200_000), Modifier.verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall) },
            confirmButton = { TextButton(onClick = { original.value = null }) { Text("Close") } },
        )
    }
}

/** One row: tick box, sender, subject, date; a right click opens its menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MailRow(m: MessageSummary, isOpen: Boolean, ticked: Boolean, onTick: (Boolean) -> Unit, onOpen: () -> Unit, acts: RowActions) {
    // Whether this row's menu is open. A long press and the ⋯ button both set it.
    val menu = remember { mutableStateOf(false) }
    // Kept across recompositions. It formats in the default locale and time zone.
    val fmt = remember { SimpleDateFormat("d MMM HH:mm") }
    Box {
        Row(Modifier.fillMaxWidth()
            .background(if (isOpen) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = onOpen, onLongClick = { menu.value = true })
            .padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(ticked, onTick)
            Column(Modifier.weight(1f)) {
                // Unread mail shows its sender in bold.
                Text(senderName(m.from), fontWeight = if (m.seen) null else FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(buildAnnotatedString {
                    // ⚑ marks a flagged mail ahead of its categories.
                    append(if (m.flagged) "⚑ " else "")
                    // Each category label in its own colour.
                    Organiser.index.categoriesOf(m.messageId).forEach { c ->
                        val hex = Organiser.colourOf(c)
                        // A category with no colour keeps the plain text colour. A hex such as
                        // #3366CC is read as 0x3366CC and ORed with the opaque alpha 0xFF000000,
                        // giving 0xFF3366CC.
                        if (hex == null) append("[$c] ")
                        else withStyle(SpanStyle(color = Color(0xFF000000 or hex.removePrefix("#").toLong(16)))) { append("[$c] ") }
                    }
                    // (no subject) stands in for a blank subject.
                    append(m.subject.ifBlank { "(no subject)" })
                }, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(fmt.format(Date(m.date)), style = MaterialTheme.typography.labelSmall)
            TextButton(onClick = { menu.value = true }) { Text("⋯") }
        }
        // The menu sits in the same Box, so it drops down from the row.
        RowMenu(m, acts, menu)
    }
}

@Composable
private fun RowMenu(m: MessageSummary, acts: RowActions, open: MutableState<Boolean>) {
    // item returns a composable lambda, so each call ends in () to draw it at once. A click closes
    // the menu before running the action.
    fun item(label: String, f: () -> Unit): @Composable () -> Unit = { DropdownMenuItem(text = { Text(label) }, onClick = { open.value = false; f() }) }
    DropdownMenu(open.value, { open.value = false }) {
        // The pin and ignore entries flip with the current state and pass the opposite value to
        // the action.
        val pinned = Organiser.index.isPinned(m.messageId)
        item(if (pinned) "Unpin" else "Pin") { acts.pin(!pinned) }()
        // One entry per category, ticked when this mail has it; a click toggles it.
        Organiser.categories.forEach { c ->
            val on = c.name in Organiser.index.categoriesOf(m.messageId)
            item((if (on) "✓ " else "") + "Category: ${c.name}") { acts.category(c.name, !on) }()
        }
        item("Snooze…") { SnoozeAsk.acts = acts }()
        item("Always Focused") { acts.focused(true) }()
        item("Always Other") { acts.focused(false) }()
        val ignored = Organiser.index.isIgnored(Organiser.index.conversationKey(m))
        item(if (ignored) "Stop ignoring" else "Ignore conversation") { acts.ignore(!ignored) }()
        Organiser.quickSteps.forEach { s -> item("Quick step: ${s.name}") { acts.quickStep(s) }() }
        item("Make a task") { acts.task() }()
        item("Add a note") { acts.note() }()
        item("Delete all from this sender") { acts.sweep() }()
        item("Block sender") { acts.block() }()
        item("Report phishing") { acts.phishing() }()
        // Optional entries appear only when RowActions holds them, so a network row's menu has no
        // junk, forward, edit, original or archive.
        acts.junk?.let { item("Junk", it)() }
        acts.notJunk?.let { item("Not junk", it)() }
        acts.forwardAsAttachment?.let { item("Forward as attachment", it)() }
        acts.editAsNew?.let { item("Edit as new", it)() }
        acts.original?.let { item("View original", it)() }
        acts.archive?.let { item("Archive", it)() }
        acts.delete?.let { item("Delete", it)() }
    }
}

/** The mail kept on this PC: the drafts parked aside, or the outbox waiting to send. */
@Composable
private fun LocalMail(place: Place, onCompose: (Draft) -> Unit, modifier: Modifier) {
    val fmt = remember { SimpleDateFormat("d MMM HH:mm") }
    Column(modifier.verticalScroll(rememberScrollState())) {
        // Open carries savedId and netForwardOf into the draft along with its fields.
        if (place == Place.DRAFTS) {
            if (SavedDrafts.list.isEmpty()) EmptyNote("No drafts.")
            SavedDrafts.list.forEach { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.subject.ifBlank { "(no subject)" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("To ${d.to.ifBlank { "nobody yet" }} · ${fmt.format(Date(d.at))}", style = MaterialTheme.typography.labelSmall)
                    }
                    TextButton(onClick = {
                        onCompose(Draft(accountId = d.accountId, to = d.to, cc = d.cc, bcc = d.bcc, subject = d.subject, body = d.body,
                            savedId = d.id, netForwardOf = d.netForwardOf))
                    }) { Text("Open") }
                    TextButton(onClick = { SavedDrafts.discard(d.id) }) { Text("Discard") }
                }
            }
        } else {
            // The outbox view lists every queued item with its own send, edit and drop buttons.
            if (Outbox.items.isEmpty()) EmptyNote("Nothing waiting to send.")
            Outbox.items.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.subject.ifBlank { "(no subject)" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A send time still ahead shows as sends and the time; a past one shows
                        // sending. Any last error follows after a dot.
                        Text("To ${item.to} · " + (if (item.sendAt > System.currentTimeMillis()) "sends ${fmt.format(Date(item.sendAt))}" else "sending") +
                            item.lastError.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), style = MaterialTheme.typography.labelSmall)
                    }
                    TextButton(onClick = { Outbox.sendNow(item.id) }) { Text("Send now") }
                    // Edit takes the item out of the outbox and reopens it in New mail; Don't send
                    // only takes it out.
                    TextButton(onClick = { Outbox.undo(item.id)?.let { onCompose(Outbox.asDraft(it)) } }) { Text("Edit") }
                    TextButton(onClick = { Outbox.undo(item.id) }) { Text("Don't send") }
                }
            }
        }
    }
}

/** Snooze choices: later today, tomorrow morning, next week. */
@Composable
private fun SnoozeDialog(acts: RowActions) {
    // Choices are built in local date and time, then turned to epoch milliseconds in the system
    // zone when one is picked.
    val now = java.time.LocalDateTime.now()
    val zone = java.time.ZoneId.systemDefault()
    // Tomorrow and next week both land at 08:00. Opened on a Monday at 15:20, In 3 hours gives
    // 18:20 and Next week gives the following Monday at 08:00.
    val choices = listOf(
        "In 3 hours" to now.plusHours(3),
        "Tomorrow 08:00" to now.toLocalDate().plusDays(1).atTime(8, 0),
        "Next week" to now.toLocalDate().plusWeeks(1).atTime(8, 0),
    )
    AlertDialog(
        onDismissRequest = { SnoozeAsk.acts = null },
        title = { Text("Snooze until") },
        text = {
            Column {
                choices.forEach { (label, at) ->
                    TextButton(onClick = { SnoozeAsk.acts = null; acts.snooze(at.atZone(zone).toInstant().toEpochMilli()) }) { Text(label) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { SnoozeAsk.acts = null }) { Text("Cancel") } },
    )
}

/** The places and each account's folders; a folder's menu asks for new, rename, delete or empty. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FolderPane(place: MutableState<Place>, accounts: List<Account>, note: MutableState<String>, refresh: MutableState<Int>, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    Column(modifier.verticalScroll(rememberScrollState())) {
        // One selectable line per place. The chosen place is bold on the highlight colour, and
        // indent adds to the 8 dp start padding.
        @Composable fun entry(label: String, p: Place, indent: Int = 0) {
            Text(label, Modifier.fillMaxWidth()
                .background(if (place.value == p) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
                .combinedClickable(onClick = { place.value = p })
                .padding(start = (8 + indent).dp, top = 4.dp, bottom = 4.dp),
                fontWeight = if (place.value == p) FontWeight.Bold else null, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        entry("All inboxes", Place.ALL)
        entry("Flagged", Place.FLAGGED)
        entry("Drafts", Place.DRAFTS)
        // The count shows only while something waits, as Outbox (2).
        entry("Outbox" + Outbox.items.size.takeIf { it > 0 }?.let { " ($it)" }.orEmpty(), Place.OUTBOX)
        entry("Sent", Place.SENT)
        entry("Archive", Place.ARCHIVE)
        entry("Deleted", Place.DELETED)
        entry("Junk", Place.JUNK)
        entry("Snoozed", Place.SNOOZED)
        entry("Ship network", Place.NETWORK)
        entry("Ship network sent", Place.NETWORK_SENT)
        // Marks all read across every account; disabled when there are no accounts.
        TextButton(onClick = {
            scope.launch { markAllReadForAccounts(accounts, note, refresh) }
        }, enabled = accounts.isNotEmpty()) { Text("Mark all read") }
        accounts.forEach { a ->
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(a.email, Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // + asks for a new folder with no parent.
                TextButton(onClick = { FolderManage.asking = FolderManage.Ask.New(a, null) }) { Text("+") }
            }
            // Locked folders are left out unless LockedFolder.shown is set.
            FolderCache.folders[a.id].orEmpty()
                .filter { !LockedFolder.isLocked(it.name) || LockedFolder.shown }
                .forEach { f ->
                    val menu = remember(a.id, f.name) { mutableStateOf(false) }
                    Box {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each folder is its own place, Place(account id, server folder name),
                            // shown under its display name.
                            Box(Modifier.weight(1f)) { entry(FolderCache.nameOf(f.name), Place(a.id, f.name), 8) }
                            TextButton(onClick = { menu.value = true }) { Text("⋯") }
                        }
                        // New folder inside is always offered. Rename and delete appear only for
                        // folders FolderManage counts as own, and the two Empty entries only for
                        // deleted and junk folders.
                        DropdownMenu(menu.value, { menu.value = false }) {
                            DropdownMenuItem(text = { Text("New folder inside") }, onClick = { menu.value = false; FolderManage.asking = FolderManage.Ask.New(a, f.name) })
                            if (FolderManage.isOwn(f.name)) {
                                DropdownMenuItem(text = { Text("Rename") }, onClick = { menu.value = false; FolderManage.asking = FolderManage.Ask.Rename(a, f.name) })
                                DropdownMenuItem(text = { Text("Delete folder") }, onClick = { menu.value = false; FolderManage.asking = FolderManage.Ask.Delete(a, f.name) })
                            }
                            if (FolderManage.isDeleted(f.name) || FolderManage.isJunk(f.name)) {
                                DropdownMenuItem(text = { Text("Empty") }, onClick = { menu.value = false; FolderManage.asking = FolderManage.Ask.Empty(a, f.name) })
                                // Names the folder by its special-use flag, \\Junk or \\Trash,
                                // rather than by this account's folder name.
                                DropdownMenuItem(text = { Text("Empty in every account") }, onClick = {
                                    menu.value = false
                                    FolderManage.asking = if (FolderManage.isJunk(f.name)) FolderManage.Ask.EmptyAll("\\Junk", "Junk")
                                    else FolderManage.Ask.EmptyAll("\\Trash", "Deleted")
                                })
                            }
                        }
                    }
                }
        }
    }
}
