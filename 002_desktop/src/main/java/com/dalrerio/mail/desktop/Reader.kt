/*
 * Shows one mail in the reading pane and runs the actions taken on it. Opening a mail starts one
 * effect that loads the detail and then fills the sanctions hits, the shield check and the tracked
 * reference, in that order; the pane redraws as each state is filled. Reply, reply-all, forward
 * and move go out as `Shortcut` events on `Keys`, so the buttons, the ribbon commands and the
 * keyboard all reach the same `ReaderEmitHandler`. Server steps such as archive, delete, move and
 * status change run through the local `act`, which reports success in a note and failure in the
 * pane's error line. The smaller composables below draw the cards, menus, attachment tools and
 * simplify panel, and two helpers open the desktop file and folder pickers.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ack.AckMail
import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.ai.AttachmentMatch
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.WorkStatus
import com.dalrerio.mail.core.ref.RefTracking
import com.dalrerio.mail.core.sanctions.Hit
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The reading pane: one mail with its safety cards, notes, tools, attachments and thread.
 * [onChange] is told what was done when the mail leaves its place or changes (archive, move, status).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Reader(
    message: MessageSummary,
    registerOn: Boolean,
    onCompose: (Draft) -> Unit,
    onDelete: () -> Unit,
    onChange: (String) -> Unit,
    thread: List<MessageSummary>,
    onOpen: (MessageSummary) -> Unit,
) {
    val m = message
    val scope = rememberCoroutineScope()
    // Null when the mail's account is no longer among `Accounts.all()`; the opening effect then
    // shows an error, and `act` does nothing.
    val account = remember(m) { Accounts.all().firstOrNull { it.id == m.accountId } }
    // Every state here is remembered with `m` as its key, so opening another mail starts them all
    // fresh and nothing from the previous mail carries over.
    val detail = remember(m) { mutableStateOf<MessageDetail?>(null) }
    val shield = remember(m) { mutableStateOf<Shield.Check?>(null) }
    val hits = remember(m) { mutableStateOf<List<Hit>>(emptyList()) }
    val error = remember(m) { mutableStateOf<String?>(null) }
    val ref = remember(m) { mutableStateOf<RefTracking.Found?>(null) }
    val ackNote = remember(m) { mutableStateOf<String?>(null) }
    val moveMenu = remember(m) { mutableStateOf(false) }
    val statusMenu = remember(m) { mutableStateOf(false) }
    // Stays empty until a translation arrives; the Translated card shows only when this text is
    // not blank.
    val translated = remember(m) { mutableStateOf("") }
    val translating = remember(m) { mutableStateOf(false) }
    // Raw source of the mail; while it is non-null, the dialog at the end of the pane is open.
    val original = remember(m) { mutableStateOf<String?>(null) }
    // Success message set by `act`; Save .eml passes an empty message.
    val note = remember(m) { mutableStateOf<String?>(null) }
    val ai = remember(m) { ReaderAi() }

    // Open the mail, then run the checks that read it.
    LaunchedEffect(m) {
        // Each early return leaves `detail` null, so the pane shows this error in place of
        // "Opening…".
        val a = account ?: run { error.value = "This mail's account is no longer on this PC."; return@LaunchedEffect }
        val pw = Accounts.password(a.id) ?: run { error.value = "The password for ${a.email} is not saved on this PC."; return@LaunchedEffect }
        // A failed open is turned into readable text by `MailEngine.describeFor`, and the checks
        // below do not run.
        val d = runCatching { MailEngine.open(a, pw, m.uid, m.folder) }
            .getOrElse { error.value = MailEngine.describeFor(a, it); return@LaunchedEffect }
        detail.value = d
        // An invite that cannot be filed is dropped by `runCatching`, so it cannot stop the checks
        // that follow.
        d.ics?.let { runCatching { CalendarInvites.file(it, m.messageId) } }
        // Hits are set before the shield check, and `readerTrustCard` reads both, so the trust
        // card can change as each one lands.
        hits.value = withContext(Dispatchers.IO) { readerHits(m, d) }
        shield.value = readerShieldCheck(m, d, a)
        // `resolveRefs` is handed the `ref` and `ackNote` states and fills them itself.
        withContext(Dispatchers.IO) { resolveRefs(registerOn, d, ref, m, ackNote) }
    }
    // The reader's shortcuts, and the ribbon's buttons that post them.
    LaunchedEffect(m) { Keys.events.collect(ReaderEmitHandler(onCompose, m, account, detail, shield, error, ref, scope, moveMenu)) }
    // The ribbon's commands post the same shortcuts as the buttons below, so each reaches the one
    // collector started just above.
    OfferCommands(m, mapOf(
        Cmd.REPLY to { Keys.emit(Shortcut.REPLY); Unit },
        Cmd.REPLY_ALL to { Keys.emit(Shortcut.REPLY_ALL); Unit },
        Cmd.FORWARD to { Keys.emit(Shortcut.FORWARD); Unit },
        Cmd.MOVE to { Keys.emit(Shortcut.MOVE); Unit },
    ))

    val d = detail.value
    // Plain text is preferred, then HTML turned into text, then "" while the detail is still
    // loading. For example, a mail with only an HTML part gets `htmlAsText(html)`.
    val body = d?.let { it.text ?: it.html?.let(::htmlAsText) } ?: ""

    /** Runs one server step with the account's password, then reports through [done]. */
    fun act(what: String, work: suspend (Account, String) -> Unit, done: () -> Unit) {
        val a = account ?: return
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                // `error(...)` here is the standard-library function that throws, not the `error`
                // state, which has no `invoke`. A missing password therefore fails inside
                // `runCatching` and is reported like any server failure.
                runCatching { work(a, Accounts.password(a.id) ?: error("The password is not saved on this PC.")) }
            }
            r.onSuccess { note.value = what; done() }.onFailure { error.value = MailEngine.describeFor(a, it) }
        }
    }

    // The whole pane scrolls as one column: header, cards, tools, body and thread together.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Lets the header lines be selected and copied.
        SelectionContainer {
            Column {
                Text(m.subject.ifBlank { "(no subject)" }, style = MaterialTheme.typography.titleLarge)
                // Uses the detail's sender once it has loaded, and the summary's before that.
                Text("From: ${d?.from ?: m.from}", style = MaterialTheme.typography.bodyMedium)
                d?.to?.takeIf { it.isNotBlank() }?.let { Text("To: $it", style = MaterialTheme.typography.bodySmall) }
                d?.cc?.takeIf { it.isNotBlank() }?.let { Text("Cc: $it", style = MaterialTheme.typography.bodySmall) }
                // `m.date` is epoch milliseconds, formatted with the default locale and time zone.
                Text(SimpleDateFormat("d MMM yyyy HH:mm").format(Date(m.date)) + " · " + m.accountLabel + " · " + FolderCache.nameOf(m.folder),
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Appears only after `resolveRefs` has found a reference.
                ref.value?.let { Text("Ref ${it.ref}", style = MaterialTheme.typography.labelMedium) }
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        note.value?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
        ackNote.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // A mail that asks this reader for an acknowledgement (not the sender's own copy): the signed answer, once.
        val asked = remember(d) { d?.let { AckMail.parseRequest(it.refHeaders) } }
        // The button needs a loaded detail and a parsed request whose id is not in
        // `AckDesk.given`. The sender's address must also differ from this account's (ignoring
        // case), so the user's own sent copy gets no button.
        if (d != null && asked != null && asked.requestId !in AckDesk.given && !d.fromAddress.equals(account?.email, true)) {
            OutlinedButton({
                // The reference comes from the request first, then the tracked reference, then
                // empty. A failure shows its message in the error line.
                runCatching { AckDesk.acknowledgeMail(m, d, asked, asked.ref.ifBlank { ref.value?.ref.orEmpty() }, "", "") }
                    .onFailure { error.value = it.message }
            }) { Text("Acknowledge: ${asked.level.label}") }
        }

        // The safety cards: payment shield, sanctions screening, who the sender is.
        shield.value?.takeIf { it.verdict.hold }?.let { c ->
            // A hold already on record comes back with no reasons: its saved lines stand in.
            SafetyCard(c.verdict.headline, c.verdict.reasons.map { it.reason.title }.ifEmpty { c.held?.reasons.orEmpty() }, danger = true)
        }
        // Only non-empty hits get the screening card, its actions and the explain band.
        if (hits.value.isNotEmpty()) {
            SafetyCard("Sanctions screening: ${Words.n(hits.value.size, "possible match", "possible matches")}",
                hits.value.map { "${it.matchedName} · ${it.sources} · ${it.why}" }, danger = true)
            // The key names this mail as `accountId|folder|uid`; for example account `a1`, folder
            // `INBOX`, uid 42 gives `a1|INBOX|42`.
            HitActions(hits.value, "${m.accountId}|${m.folder}|${m.uid}")
            // Takes the first hit whose party has a name or IMO, else the first hit's party; the
            // list is known to be non-empty here.
            val named = hits.value.firstOrNull { it.party.name.isNotBlank() || it.party.imo.isNotBlank() }?.party ?: hits.value.first().party
            HitExplainBand(named.name, named.imo, d?.from ?: m.from, hits.value, onCompose)
        }
        // No card is drawn when `readerTrustCard` returns null.
        if (d != null) readerTrustCard(m, d, hits, shield)?.let { c -> SafetyCard(c.headline, c.lines, danger = false) }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // These buttons only post the shortcut and are disabled until the detail has loaded.
            OutlinedButton(onClick = { Keys.emit(Shortcut.REPLY) }, enabled = d != null) { Text("Reply") }
            OutlinedButton(onClick = { Keys.emit(Shortcut.REPLY_ALL) }, enabled = d != null) { Text("Reply all") }
            OutlinedButton(onClick = { Keys.emit(Shortcut.FORWARD) }, enabled = d != null) { Text("Forward") }
            // Archive needs only the summary, so it works before the detail loads. On success,
            // `onChange("Archived")` tells the parent the mail has left its place.
            OutlinedButton(onClick = { act("Archived.", { a, p -> readerArchive(a, p, m) }) { onChange("Archived") } }) { Text("Archive") }
            // Delete reports through `onDelete` rather than `onChange`.
            OutlinedButton(onClick = { act("Deleted.", { a, p -> readerDelete(a, p, m) }) { onDelete() } }) { Text("Delete") }
            // The Box anchors the menu under its button.
            Box {
                // The menu itself is driven by `moveMenu`, which is also handed to the shortcut
                // handler.
                OutlinedButton(onClick = { Keys.emit(Shortcut.MOVE) }) { Text("Move to…") }
                // The picked folder goes through `act`, so a failed move leaves the mail where it
                // is and shows the error.
                MoveMenu(account, moveMenu) { f -> act("Moved to ${FolderCache.nameOf(f.name)}.", { a, p -> moveMessage(a, p, m, f) }) { onChange("Moved") } }
            }
            Box {
                // The label reads `m.status` from the summary passed in.
                OutlinedButton(onClick = { statusMenu.value = true }) { Text("Status: " + WorkStatus.label(m.status)) }
                DropdownMenu(statusMenu.value, { statusMenu.value = false }) {
                    // One item for each status in `WorkStatus.ALL`. The menu closes before the
                    // server step starts.
                    WorkStatus.ALL.forEach { st ->
                        DropdownMenuItem(text = { Text(WorkStatus.label(st)) }, onClick = {
                            statusMenu.value = false
                            act("Status: ${WorkStatus.label(st)}.", { a, p -> readerSetStatus(a, p, m, st) }) { onChange("Status") }
                        })
                    }
                }
            }
            // `translating` is set before the launch, so the button disables and relabels at once.
            OutlinedButton(onClick = {
                translating.value = true
                scope.launch { translateAndShow(m, d, body, translated, translating) }
            }, enabled = d != null && !translating.value) { Text(if (translating.value) "Translating…" else "Translate") }
            // `ReaderTools.panel` holds one shared key. A second tap on the same mail clears it to
            // null. The key includes `keyOf(m)`, so a panel opened for one mail never matches
            // another.
            OutlinedButton(onClick = { ReaderTools.panel = if (ReaderTools.panel == "simplify " + keyOf(m)) null else "simplify " + keyOf(m) }, enabled = d != null) {
                Text("Simplify")
            }
            // The AI tools get the tracked reference, or "" when none was found.
            ReaderAiButtons(ai, m, d, body, account, ref.value?.ref.orEmpty(), onCompose)
            // Uses `act` with an empty message and no follow-up. The raw mail is fetched on IO and
            // then handed to `RecordsDesk.saveFile`.
            OutlinedButton(onClick = {
                act("", { a, p -> saveEmlRaw(a, p, m).let { bytes -> RecordsDesk.saveFile("Save as .eml", safeName(m.subject) + ".eml", bytes) } }) {}
            }) { Text("Save .eml") }
            // Does nothing without an account. The raw bytes are decoded as UTF-8 and shown in the
            // Original dialog.
            OutlinedButton(onClick = {
                val a = account ?: return@OutlinedButton
                scope.launch {
                    fetchRaw(a, m).onSuccess { original.value = String(it, Charsets.UTF_8) }
                        .onFailure { error.value = MailEngine.describeFor(a, it) }
                }
            }) { Text("Original") }
        }
        // These bands read the body, so they wait for the detail; `DeskBand` needs only the
        // summary.
        if (d != null) QuoteCheckButton(m, body, onCompose)
        if (d != null) CertificateButton(m, body)
        DeskBand(m)
        if (d != null) FilesBand(m, body)
        // Open for this mail only: the next mail opened is not sent without a tap.
        if (d != null && ReaderTools.panel == "simplify " + keyOf(m)) SimplifyPanel(m, d, body)

        // Shows the translation.
        if (translated.value.isNotBlank()) SafetyCard("Translated", listOf(translated.value), danger = false)
        ReaderAiResult(ai)
        if (d != null) {
            // Remembered on the detail, so a new `MailNotes` is built once the mail has loaded,
            // with this account's address as `myEmail`.
            val notes = remember(d) { MailNotes(m.accountId, AiMail(d.from, d.subject, body, myEmail = account?.email.orEmpty()), d.attachments) }
            // Keyed on `notes`, so the automatic ask runs once for each notes object.
            LaunchedEffect(notes) { askMailNotesIfAuto(true, notes) }
            NotesCard(notes, scope)
            // Attachment failures are written to the pane's own error line.
            Attachments(account, m, d, error)
            HorizontalDivider()
            DatesBand(m, body)
            MailBody(d, body)
        } else if (error.value == null) Text("Opening…", style = MaterialTheme.typography.bodySmall)

        // A thread of one mail is just this mail, so the list starts at two.
        if (thread.size > 1) {
            HorizontalDivider()
            Text("In this thread", style = MaterialTheme.typography.titleSmall)
            thread.forEach { t ->
                val fmt = remember { SimpleDateFormat("d MMM HH:mm") }
                Row(Modifier.fillMaxWidth().clickable { onOpen(t) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The open mail is found by equality with `m` and shown in bold.
                    Text(senderName(t.from), Modifier.weight(1f), fontWeight = if (t == m) FontWeight.Bold else null)
                    Text(fmt.format(Date(t.date)), style = MaterialTheme.typography.labelMedium)
                }
            }
            ThreadSummary(thread, m)
        }
    }

    // The raw text is capped at 200,000 characters before display; dismissing or Close sets it
    // back to null.
    original.value?.let { raw ->
        AlertDialog(
            onDismissRequest = { original.value = null },
            title = { Text("Original mail") },
            text = { SelectionContainer { Text(raw.take(200_000), Modifier.verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall) } },
            confirmButton = { TextButton(onClick = { original.value = null }) { Text("Close") } },
        )
    }
}

/** A plain card for a warning or a note, with its lines. */
@Composable
internal fun SafetyCard(title: String, lines: List<String>, danger: Boolean) {
    // Warnings use the error container colour; notes use the default card colours.
    Card(Modifier.fillMaxWidth(), colors = if (danger) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
        else CardDefaults.cardColors()) {
        Column(Modifier.padding(10.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** The Move menu over the account's cached folders. */
@Composable
private fun MoveMenu(account: Account?, open: MutableState<Boolean>, onPick: (com.dalrerio.mail.core.mail.FolderInfo) -> Unit) {
    // Empty while the account's folders are not cached yet, or when there is no account.
    val folders = account?.let { FolderCache.folders[it.id] }.orEmpty()
    DropdownMenu(open.value, { open.value = false }) {
        // A disabled placeholder, so an empty menu still says why.
        if (folders.isEmpty()) DropdownMenuItem(text = { Text("Loading folders…") }, onClick = {}, enabled = false)
        folders.forEach { f ->
            DropdownMenuItem(text = { Text(f.name) }, onClick = { open.value = false; onPick(f) })
        }
    }
}

/** The notes card: rule notes at once, AI notes on request. */
@Composable
private fun NotesCard(notes: MailNotes, scope: CoroutineScope) {
    // Draws nothing at all unless the notes are worth showing.
    if (!notes.worthShowing) return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(notes.label(), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // Ask AI appears only when the assistant is on and the notes are not already from
                // AI, and it is disabled while a request runs.
                if (notes.claude && !notes.notes.byAi) TextButton(onClick = { scope.launch { notesCardAsk(notes) } }, enabled = !notes.working) {
                    Text("Ask AI")
                }
            }
            val n = notes.notes
            if (n.gist.isNotBlank()) Text(n.gist, style = MaterialTheme.typography.bodySmall)
            (n.asks.map { "Ask: $it" } + n.dates.map { "Date: $it" } + n.amounts.map { "Amount: $it" } + n.replies.map { "Reply: $it" })
                .forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            // A failed request shows its problem under the notes.
            notes.problem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** The attachments: each saved on its own, or all into one folder; both resume a broken download. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Attachments(account: Account?, m: MessageSummary, d: MessageDetail, error: MutableState<String?>) {
    // Nothing is drawn when there are no attachments or the account is gone.
    if (d.attachments.isEmpty() || account == null) return
    val scope = rememberCoroutineScope()
    // Status line for saving and checking; null hides it.
    val saving = remember(m) { mutableStateOf<String?>(null) }
    // Works like `act`: the work runs on IO with the saved password, and its returned text becomes
    // the status. A failure clears the status and fills the pane's error line.
    fun save(work: suspend (String) -> String) {
        saving.value = "Saving…"
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { work(Accounts.password(account.id) ?: error("The password is not saved on this PC.")) }
            }
            r.onSuccess { saving.value = it }.onFailure { saving.value = null; error.value = MailEngine.describeFor(account, it) }
        }
    }
    Text("Attachments", style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // An attachment is fetched by its index `i` in `d.attachments`, not by its name.
        d.attachments.forEachIndexed { i, name ->
            OutlinedButton(onClick = {
                val target = pickSaveFile(name) ?: return@OutlinedButton
                save { pw -> FileOutputStream(target).use { saveAttachmentResult(account, pw, m, i, it) }; "Saved ${target.name}." }
            }) { Text(name) }
        }
        // Save all is offered only when there is more than one file; each is written under its
        // `safeName` in the chosen folder.
        if (d.attachments.size > 1) TextButton(onClick = {
            val dir = pickFolder() ?: return@TextButton
            save { pw ->
                d.attachments.forEachIndexed { i, name ->
                    FileOutputStream(File(dir, safeName(name))).use { saveOneAttachment(account, pw, m, i, it) }
                }
                "Saved ${Words.n(d.attachments.size, "file")} in ${dir.name}."
            }
        }) { Text("Save all") }
        // The status is shown first, because `attachmentReportContent` is awaited before any
        // comparing starts.
        TextButton(onClick = {
            saving.value = "Reading the files…"
            scope.launch {
                val content = attachmentReportContent(account, m)
                // Null content ends with a short message. Otherwise the check's text, or the
                // failure text from `getOrElse`, becomes the status.
                saving.value = if (content == null) "Could not read the files." else withContext(Dispatchers.IO) {
                    attachmentBandRun("attachment check", m) {
                        // The report holds the body and each text file under a `[name]` line; the mail side is the body alone.
                        val body = d.text ?: d.html?.let(::htmlAsText).orEmpty()
                        // Splits the report text into one text per attachment name and drops files
                        // with no text.
                        val files = AttachmentMatch.split(content.text, d.attachments).filterValues { it.isNotBlank() }
                        // `read` counts files that have text; `found` holds the differences that
                        // `AttachmentMatch.compare` reports.
                        val (read, found) = files.size to AttachmentMatch.compare(body, files)
                        // PDFs go to the assistant where it is on for this account.
                        val pdf = if (content.pdfs.isEmpty() || !Ai.claudeOn(m.accountId)) null
                            else AttachmentMatch.checkPdf(Ai.apiKey().orEmpty(), Ai.prefs.model, body, content.pdfs.map { it.name to it.base64 })
                        // With no readable file and no PDF result, the status is "No file with
                        // text to compare."; with a PDF result, only that result shows. With files
                        // read and nothing found, the match line gives the count from `Words.n`;
                        // otherwise one line per difference. Any PDF result follows on its own
                        // line.
                        listOfNotNull(when {
                            read == 0 -> if (pdf == null) "No file with text to compare." else null
                            found.isEmpty() -> "The files match the mail (${Words.n(read, "file")} read)."
                            else -> found.joinToString("\n") { it.text }
                        }, pdf).joinToString("\n")
                    }.getOrElse { "Could not check the files: ${it.message}" }
                }
            }
        }) { Text("Check files against the mail") }
    }
    // Shows the latest status text, or nothing when it is null.
    saving.value?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
}

/** The simplified wording of the mail, in the language set for translations. */
@Composable
private fun SimplifyPanel(m: MessageSummary, d: MessageDetail, body: String) {
    val text = remember(m) { mutableStateOf<Pair<String, String>?>(null) }
    val problem = remember(m) { mutableStateOf<String?>(null) }
    // Starts true, so "Simplifying…" shows until `runSimplifyCard` changes it.
    val working = remember(m) { mutableStateOf(true) }
    LaunchedEffect(m) {
        // Runs once per mail and simplifies into the language set in
        // `MailPrefs.state.translateTo`.
        runSimplifyCard(false, m.accountId, m.subject, d.from, body, MailPrefs.state.translateTo, text, problem, working)
    }
    when {
        working.value -> Text("Simplifying…", style = MaterialTheme.typography.labelMedium)
        // A problem is shown in place of the card.
        problem.value != null -> Text(problem.value!!, color = MaterialTheme.colorScheme.error)
        else -> text.value?.let { (label, t) -> SafetyCard(label, listOf(t), danger = false) }
    }
}

/** A file name with the characters Windows refuses replaced. */
internal fun safeName(s: String): String = s.ifBlank { "mail" }.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120)

/**
 * The AWT dialog blocks until closed and suggests `safeName(name)`. A cancel leaves `file` null,
 * so the result is null and nothing is saved.
 */
private fun pickSaveFile(name: String): File? {
    val dialog = java.awt.FileDialog(null as java.awt.Frame?, "Save attachment", java.awt.FileDialog.SAVE).also {
        it.file = safeName(name); it.isVisible = true
    }
    return dialog.file?.let { File(dialog.directory, it) }
}

/**
 * The chooser allows only directories. It gives null on cancel, and any exception it throws also
 * ends as null through `runCatching`.
 */
private fun pickFolder(): File? = runCatching {
    val chooser = javax.swing.JFileChooser().apply { fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY }
    if (chooser.showSaveDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}.getOrNull()
