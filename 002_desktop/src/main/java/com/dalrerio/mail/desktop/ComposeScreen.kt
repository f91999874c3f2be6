/*
 * Runs the New mail page: one set of states per key is filled from a Draft, edited by the fields,
 * and handed whole to composeScreenSend and composeEventCollector. Send, Send later, Send anyway
 * and the blank-subject dialog all go through one send lambda, which passes every state holder
 * with an optional send time. Edits to To, Cc, Subject or body restart two effects that handle the
 * draft while typing. The helpers here check whether the fields hold anything, wrap a selection in
 * marks and read dropped files into attachments under a 25 MB total.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ai.OutgoingCheck
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailHeaders
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.people.Contact
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.launch

/** Largest total of attachments one mail takes. */
private const val ATTACH_CAP = 25L * 1024 * 1024

/** Whether the compose fields hold anything worth keeping: an address, a subject, or a body other than the bare signature. */
internal fun hasContent(
    to: MutableState<String>, cc: MutableState<String>, subject: MutableState<String>, body: MutableState<String>,
    from: MutableState<Account?>, roaming: Boolean,
): Boolean = listOf(to.value, cc.value, subject.value).any { it.isNotBlank() } ||
    body.value.trim() != (if (roaming) "" else MailPrefs.signature(from.value?.id)).trim()

/** Wraps the selection in [mark] on both sides and reports the new text with the selection still on the same words. */
internal fun wrapMark(text: String, sel: TextRange, mark: String, set: (String, TextRange) -> Unit) {
    // Both ends are clamped so a selection left over from longer text cannot index past the end;
    // text "hello" selected 0..5 with mark "**" gives "**hello**" with the selection moved to
    // 2..7.
    val a = sel.min.coerceIn(0, text.length)
    val b = sel.max.coerceIn(0, text.length)
    set(text.substring(0, a) + mark + text.substring(a, b) + mark + text.substring(b), TextRange(a + mark.length, b + mark.length))
}

/** Reads dropped files into attachments, stopping at the size cap; [status] says what was attached or left out. */
internal fun attachDropped(files: MutableState<List<OutgoingAttachment>>, status: MutableState<String?>, list: List<File>) {
    // Names attached and names refused are collected for one status line at the end.
    val added = mutableListOf<String>()
    val left = mutableListOf<String>()
    // Directories and other non-files are skipped without being reported.
    for (f in list.filter { it.isFile }) {
        // Recomputed for each file, so files attached earlier in the same drop count toward the
        // cap.
        val total = files.value.sumOf { it.bytes.size.toLong() }
        // With 20 MB attached, a 6 MB file would make 26 MB, over the 26,214,400-byte cap, so it
        // is refused, but a smaller file later in the list can still go in.
        if (total + f.length() > ATTACH_CAP) { left += f.name; continue }
        // A file that cannot be read is reported as left out, and the loop moves on.
        val bytes = runCatching { f.readBytes() }.getOrNull() ?: run { left += f.name; null } ?: continue
        // Files whose type cannot be probed, or whose probe returns null, go as
        // application/octet-stream.
        val mime = runCatching { Files.probeContentType(f.toPath()) }.getOrNull() ?: "application/octet-stream"
        files.value = files.value + OutgoingAttachment(f.name, mime, bytes)
        added += f.name
    }
    // Up to two sentences joined by ". "; when nothing was attached or refused, status becomes
    // null, not "".
    status.value = listOfNotNull(
        added.takeIf { it.isNotEmpty() }?.let { "Attached: " + it.joinToString(", ") },
        left.takeIf { it.isNotEmpty() }?.let { "Not attached (over ${ATTACH_CAP / 1024 / 1024} MB in all, or unreadable): " + it.joinToString(", ") },
    ).joinToString(". ").ifBlank { null }
}

/**
 * The New mail page. Its state is the compose collector's parameter list; [draft] fills it (a
 * reply, a forward, a saved draft or a template), and [onDone] leaves the page once the mail is
 * queued. A new [key] starts a fresh message.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ComposeScreen(draft: Draft?, key: Int, onDone: () -> Unit) {
    // The draft is taken once per key; a different draft passed with the same key is not picked
    // up.
    val d = remember(key) { draft ?: Draft() }
    // Read once per composition from .value rather than collected.
    val roaming = Net.roamingAs.value != null
    val accounts = remember(key) { Accounts.all() }
    // A saved draft keeps its id, so later saves land on it; otherwise each key gets a new random
    // id.
    val draftId = remember(key) { d.savedId.ifBlank { UUID.randomUUID().toString() } }
    // Network sending is on for drafts from the "ship-network" account and for network forwards.
    val fromNet = remember(key) { mutableStateOf(d.accountId == "ship-network" || d.netForwardOf.isNotBlank()) }
    // Falls back to the first account, or null when there are none.
    val from = remember(key) { mutableStateOf(accounts.firstOrNull { it.id == d.accountId } ?: accounts.firstOrNull()) }
    val to = remember(key) { mutableStateOf(d.to) }
    val cc = remember(key) { mutableStateOf(d.cc) }
    val bcc = remember(key) { mutableStateOf(d.bcc) }
    val subject = remember(key) { mutableStateOf(d.subject) }
    // The signature goes in only for an empty, non-network draft, using the account chosen at
    // open.
    val body = remember(key) { mutableStateOf(if (d.body.isBlank() && !fromNet.value) MailPrefs.signature(from.value?.id) else d.body) }
    val files = remember(key) { mutableStateOf(d.files) }
    // A note carried by the draft shows as the first status line.
    val status = remember(key) { mutableStateOf<String?>(d.note.ifBlank { null }) }
    val blankSubjectOk = remember(key) { mutableStateOf(false) }
    val askBlankSubject = remember(key) { mutableStateOf(false) }
    val pendingSendAt = remember(key) { mutableStateOf<Long?>(null) }
    val checkedOnce = remember(key) { mutableStateOf(false) }
    val check = remember(key) { mutableStateOf<List<OutgoingCheck.Concern>?>(null) }
    val checkFromSend = remember(key) { mutableStateOf(false) }
    val ackLevel = remember(key) { mutableStateOf<AckLevel?>(null) }
    val startNewRef = remember(key) { mutableStateOf(false) }
    val withRef = remember(key) { mutableStateOf(d.ref.isNotBlank()) }
    // Kept as text: the field accepts only digits, and may be left empty.
    val dueDays = remember(key) { mutableStateOf("3") }
    val safety = remember(key) { mutableStateOf(false) }
    val despiteHits = remember(key) { mutableStateOf(false) }
    val importance = remember(key) { mutableStateOf(MailHeaders.Importance.NORMAL) }
    val netAsGroup = remember(key) { mutableStateOf(d.netAsGroup) }
    val receipt = remember(key) { mutableStateOf(false) }
    val sendAs = remember(key) { mutableStateOf<String?>(d.sendAs.ifBlank { null }) }
    // Held apart from the body so the body stays a plain String while the field keeps its cursor
    // and selection.
    val selection = remember(key) { mutableStateOf(TextRange(0)) }
    val linkKey = remember(key) { mutableStateOf(0) }
    val linkUrl = remember(key) { mutableStateOf<String?>(null) }
    val saved = remember(key) { mutableStateOf(false) }
    val aiNotes = remember(key) { mutableStateOf<List<String>>(emptyList()) }
    val aiProblem = remember(key) { mutableStateOf("") }
    val aiWorking = remember(key) { mutableStateOf(false) }
    val toFocus = remember(key) { FocusRequester() }
    val bodyFocus = remember(key) { FocusRequester() }
    val profile = AppData.profile
    // Recomputed each composition; it is a key of the collector effect, which restarts when
    // attachments change.
    val totalSize = files.value.sumOf { it.bytes.size.toLong() }
    val scope = rememberCoroutineScope()
    // Null sends now; a time in milliseconds schedules the mail; each call launches a separate
    // coroutine.
    val send: (Long?) -> Unit = { at ->
        scope.launch {
            composeScreenSend(
                d.ref, d.inReplyTo, draftId, onDone, to, status, toFocus, subject, blankSubjectOk, askBlankSubject,
                pendingSendAt, fromNet, d.netForwardOf, profile, roaming, totalSize, cc, bcc, body, checkedOnce, files,
                check, checkFromSend, ackLevel, startNewRef, withRef, dueDays, safety, despiteHits, importance,
                netAsGroup, from, receipt, sendAs, at,
            )
        }
    }

    // Runs once per key: clears Drafts.pending, then sets the opening focus.
    LaunchedEffect(key) { Drafts.pending = null; focusOnOpen(to, toFocus, selection, bodyFocus) }
    // Ctrl+K asks for the link's address.
    LaunchedEffect(linkKey.value) { if (linkKey.value > 0) linkUrl.value = "https://" }
    // The collector receives totalSize by value, so it is restarted with the new total whenever
    // the attachments change.
    LaunchedEffect(key, totalSize) {
        composeEventCollector(
            true, roaming, draftId, d.netForwardOf, d.ref, d.inReplyTo, onDone, to, status, toFocus, subject,
            blankSubjectOk, askBlankSubject, pendingSendAt, fromNet, profile, totalSize, cc, bcc, body, checkedOnce,
            files, check, checkFromSend, ackLevel, startNewRef, withRef, dueDays, safety, despiteHits, importance,
            netAsGroup, from, receipt, sendAs, selection, linkKey, saved,
        )
    }
    // Each change to these four fields cancels the running effect and starts it again; Bcc and the
    // sender are not keys.
    LaunchedEffect(to.value, cc.value, subject.value, body.value) {
        composeScreenSaveFlash(roaming, draftId, d.netForwardOf, saved, to, cc, subject, body, from, fromNet, bcc)
    }
    // Restarted on the same edits as the effect above, independently of it.
    LaunchedEffect(to.value, cc.value, subject.value, body.value) {
        draftSyncAfterDelay(roaming, draftId, to, cc, subject, body, from, fromNet)
    }

    // The whole page accepts every drag; the drop target is remembered per key and bound to files
    // and status.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .dragAndDropTarget({ true }, remember(key) { ComposeDropTarget(files, status) }),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A forward takes the title before a reply.
            PageTitle(if (d.forward) "Forward" else if (d.inReplyTo.isNotBlank()) "Reply" else "New mail", Modifier.weight(1f))
            if (saved.value) Text("Draft saved", style = MaterialTheme.typography.labelMedium)
        }
        FromPicker(accounts, from, fromNet, sendAs)
        AddressField("To", to, Modifier.focusRequester(toFocus))
        AddressField("Cc", cc)
        AddressField("Bcc", bcc)
        OutlinedTextField(subject.value, { subject.value = it }, Modifier.fillMaxWidth(), label = { Text("Subject") }, singleLine = true)
        // Rebuilt from body and selection on each composition, and both are written back on each
        // edit.
        OutlinedTextField(
            TextFieldValue(body.value, selection.value),
            { body.value = it.text; selection.value = it.selection },
            Modifier.fillMaxWidth().heightIn(min = 240.dp).focusRequester(bodyFocus),
            label = { Text("Message") },
        )
        SpellingBar(body.value) { body.value = it }
        // Only replies get templates; the draft's original body is passed as the thread its fields
        // can be filled from.
        if (d.inReplyTo.isNotBlank()) ReplyTemplate(from.value?.id.orEmpty(), d.body, body)
        if (files.value.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clicking a chip removes that attachment from the list.
            files.value.forEach { f -> AssistChip({ files.value = files.value - f }, { Text("${f.name} ✕") }) }
        }
        Text("Drag files here to attach them.", style = MaterialTheme.typography.labelSmall)
        SendOptions(importance, receipt, ackLevel, dueDays, safety, withRef, startNewRef)
        // Concerns show until dismissed; Send anyway appears only when the check came from a send
        // and no concern is hard.
        check.value?.let { concerns ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    concerns.forEach { Text("${it.title}: ${it.detail}") }
                    Row {
                        if (checkFromSend.value && concerns.none { it.hard }) TextButton({ check.value = null; send(null) }) { Text("Send anyway") }
                        TextButton({ check.value = null }) { Text("Back to the mail") }
                    }
                }
            }
        }
        if (aiNotes.value.isNotEmpty() || aiProblem.value.isNotBlank()) Card(Modifier.fillMaxWidth()) {
            Column { aiNotes.value.forEach { Text("• $it") }; if (aiProblem.value.isNotBlank()) Text(aiProblem.value) }
        }
        status.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Offered only when the status begins with "SANCTIONS"; the ticked value goes with the
        // next send.
        if (status.value?.startsWith("SANCTIONS") == true) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(despiteHits.value, { despiteHits.value = it }); Text("Send despite the sanctions hit")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button({ send(null) }) { Text("Send") }
            ScheduleButton { send(it) }
            // Both AI buttons share aiWorking, so while one runs both are disabled.
            OutlinedButton({
                aiWorking.value = true; aiProblem.value = ""
                scope.launch { runOutgoingCheck(from.value?.id.orEmpty(), subject.value, to.value, body.value, aiNotes, aiProblem, aiWorking) }
            }, enabled = !aiWorking.value) { Text(if (aiWorking.value) "Checking…" else "Check with AI") }
            OutlinedButton({
                aiWorking.value = true; aiProblem.value = ""
                scope.launch { composeCoach(from.value?.id, body.value, to.value, aiNotes, aiProblem, aiWorking) }
            }, enabled = !aiWorking.value) { Text("Coach") }
            // The saved draft is discarded before the page is left.
            TextButton({ SavedDrafts.discard(draftId); onDone() }) { Text("Discard") }
        }
    }
    // Choosing Send records that a blank subject is accepted, then sends again.
    if (askBlankSubject.value) AlertDialog(
        onDismissRequest = { askBlankSubject.value = false },
        title = { Text("Send without a subject?") },
        confirmButton = { TextButton({ askBlankSubject.value = false; blankSubjectOk.value = true; send(null) }) { Text("Send") } },
        dismissButton = { TextButton({ askBlankSubject.value = false }) { Text("Add a subject") } },
    )
    // The link goes in as [words](address): the selected words, or else the address itself.
    linkUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { linkUrl.value = null },
            title = { Text("Insert a link") },
            text = { OutlinedTextField(url, { linkUrl.value = it }, label = { Text("Address") }, singleLine = true) },
            confirmButton = {
                TextButton({
                    // Clamped like wrapMark: with body "see docs", "docs" selected and address A,
                    // the result is "see [docs](A)".
                    val a = selection.value.min.coerceIn(0, body.value.length)
                    val b = selection.value.max.coerceIn(0, body.value.length)
                    val link = "[" + body.value.substring(a, b).ifEmpty { url.trim() } + "](" + url.trim() + ")"
                    body.value = body.value.substring(0, a) + link + body.value.substring(b)
                    // The cursor lands after the inserted link, with nothing selected.
                    selection.value = TextRange(a + link.length)
                    linkUrl.value = null
                }, enabled = url.isNotBlank()) { Text("Insert") }
            },
            dismissButton = { TextButton({ linkUrl.value = null }) { Text("Cancel") } },
        )
    }
}

/** The account to send from, the ship network, and the address to send as. */
@Composable
private fun FromPicker(accounts: List<Account>, from: MutableState<Account?>, fromNet: MutableState<Boolean>, sendAs: MutableState<String?>) {
    val open = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("From:")
        // Shows the network address while network sending is on, otherwise the chosen account's
        // email.
        TextButton({ open.value = true }) { Text(if (fromNet.value) "Ship network (${Net.address})" else from.value?.email ?: "Choose an account") }
        DropdownMenu(open.value, { open.value = false }) {
            // Choosing an account turns network sending off.
            accounts.forEach { a -> DropdownMenuItem({ Text(a.email) }, { from.value = a; fromNet.value = false; open.value = false }) }
            // The network choice exists only when Net.mode is not NONE.
            if (Net.mode != Net.Mode.NONE) DropdownMenuItem({ Text("Ship network") }, { fromNet.value = true; open.value = false })
        }
        // Only for account sending; a blank entry is stored as null.
        if (!fromNet.value) OutlinedTextField(sendAs.value.orEmpty(), { sendAs.value = it.ifBlank { null } }, label = { Text("Send as") }, singleLine = true)
    }
}

/** An address field with the address book's suggestions for the last address being typed. */
@Composable
private fun AddressField(label: String, value: MutableState<String>, modifier: Modifier = Modifier) {
    OutlinedTextField(value.value, { value.value = it }, modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
    // The last entry after the final comma, then the final semicolon; "Ann, Bo" gives "Bo".
    val typed = value.value.substringAfterLast(',').substringAfterLast(';').trim()
    // Under two characters nothing is suggested; a contact whose address equals what is typed is
    // dropped.
    val hits = remember(typed) { if (typed.length < 2) emptyList() else Contacts.suggest(typed) }.filter { it.address != typed.lowercase() }
    // The address book's people too (groups are left out: sending does not expand them), less those already offered.
    val book = remember(typed) { if (typed.length < 2) emptyList() else Organiser.people.suggest(typed).filter { '@' in it } }
        .filter { s -> Contacts.split(s).none { (_, a) -> a == typed.lowercase() || hits.any { it.address == a } } }
    fun pick(text: String) {
        // Keeps the text up to and including the last separator, or nothing when there is none:
        // for "Ann, Bo", index 3 keeps "Ann,", and picking X gives "Ann, X, ".
        val head = value.value.dropLast(value.value.length - value.value.lastIndexOfAny(charArrayOf(',', ';')).let { if (it < 0) 0 else it + 1 })
        value.value = (head.trimEnd() + (if (head.isBlank()) "" else " ") + text + ", ")
    }
    if (hits.isNotEmpty() || book.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        hits.forEach { p ->
            AssistChip({ pick(Contact(name = p.name, emails = listOf(p.address)).mailbox) }, { Text(p.name.ifBlank { p.address }) })
        }
        // Address-book entries are inserted as their full text.
        book.forEach { s -> AssistChip({ pick(s) }, { Text(s) }) }
    }
}

/** Importance, read receipt, acknowledgement request with its due days, and the reference. */
@Composable
private fun SendOptions(
    importance: MutableState<MailHeaders.Importance>, receipt: MutableState<Boolean>, ackLevel: MutableState<AckLevel?>,
    dueDays: MutableState<String>, safety: MutableState<Boolean>, withRef: MutableState<Boolean>, startNewRef: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The selected importance is marked with a dot.
        MailHeaders.Importance.entries.forEach { i ->
            AssistChip({ importance.value = i }, { Text(if (importance.value == i) "● ${i.label}" else i.label) })
        }
        Checkbox(receipt.value, { receipt.value = it }); Text("Read receipt")
        // Reference and New reference are separate checkboxes; both go to sending as they are.
        Checkbox(withRef.value, { withRef.value = it }); Text("Reference")
        Checkbox(startNewRef.value, { startNewRef.value = it }); Text("New reference")
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Ask to acknowledge:")
        // The "No" chip sets the level to null, meaning no acknowledgement is asked.
        AssistChip({ ackLevel.value = null }, { Text(if (ackLevel.value == null) "● No" else "No") })
        AckLevel.entries.forEach { l -> AssistChip({ ackLevel.value = l }, { Text(if (ackLevel.value == l) "● ${l.label}" else l.label) }) }
        // Days and Safety show only with a level chosen; their values stay when hidden.
        if (ackLevel.value != null) {
            OutlinedTextField(dueDays.value, { dueDays.value = it.filter(Char::isDigit) }, label = { Text("Days") }, singleLine = true, modifier = Modifier.width(90.dp))
            Checkbox(safety.value, { safety.value = it }); Text("Safety")
        }
    }
}

/** Send later: in an hour, tomorrow at eight, or on Monday at eight. */
@Composable
private fun ScheduleButton(onPick: (Long) -> Unit) {
    val open = remember { mutableStateOf(false) }
    OutlinedButton({ open.value = true }) { Text("Send later") }
    DropdownMenu(open.value, { open.value = false }) {
        // Times are worked out each time the menu composes, in the system zone, so "In an hour"
        // counts from then.
        val zone = java.time.ZoneId.systemDefault()
        val today = java.time.LocalDate.now(zone)
        // Eight o'clock local time on the given day, in epoch milliseconds.
        fun at8(day: java.time.LocalDate) = day.atTime(8, 0).atZone(zone).toInstant().toEpochMilli()
        listOf(
            "In an hour" to System.currentTimeMillis() + 3_600_000L,
            "Tomorrow at 8:00" to at8(today.plusDays(1)),
            "Monday at 8:00" to at8(today.with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY))),
        ).forEach { (label, at) -> DropdownMenuItem({ Text(label) }, { open.value = false; onPick(at) }) }
    }
}
