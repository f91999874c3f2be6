/*
 * Shows the records area as a row of tab chips over one tab's content, every tab reading and
 * changing records through RecordsDesk. A reader is either staff or an auditor signed in from the
 * lock screen. For an auditor, the tabs are cut to those marked forAuditor, register reads pass
 * through registerEntries or auditor.sees, and each view or export is logged with
 * RecordsDesk.auditors.logView. RecordsDesk.version is read once and handed down as the remember
 * key of the tabs that cache lists, so those lists are read again only when the version changes.
 * Actions that change records call RecordsDesk.touched() after they succeed.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.records.Approvals
import com.dalrerio.mail.core.records.Auditors
import com.dalrerio.mail.core.records.EvidencePack
import com.dalrerio.mail.core.records.RecordEntry
import com.dalrerio.mail.core.records.Registers
import com.dalrerio.mail.core.records.SimplePdf
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date

/** A register's entries as this reader may see them: disposed entries drop out, and an auditor
 *  sees only the registers and the period of their ID. */
fun registerEntries(code: String, auditor: Auditors.Auditor? = null): List<RecordEntry> =
    RecordsDesk.retention.visible(AppData.records.register(code)).filter { auditor == null || auditor.sees(it) }

/** The records: registers, reference trail, approvals, evidence packs, retention and auditor IDs.
 *  An [auditor] signed in from the lock screen sees only the tabs marked forAuditor, read only. */
@Composable
fun RecordsScreen(auditor: Auditors.Auditor? = null) {
    // tabs.first() below needs at least one tab left after this filter.
    val tabs = RecTab.entries.filter { auditor == null || it.forAuditor }
    val tab = remember { mutableStateOf(tabs.first()) }
    // Reading the version here recomposes the screen when it changes, and the tabs use it as their
    // remember key.
    val v = RecordsDesk.version
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Records")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            // Only an auditor's clicks are logged, once per click, including a click on the tab
            // already shown.
            tabs.forEach { t -> FilterChip(tab.value == t, { tab.value = t; auditor?.let { a -> RecordsDesk.auditors.logView(a, t.label) } }, label = { Text(t.label) }) }
        }
        // TrailTab and EvidenceTab take no version because they read only when their button is
        // pressed.
        when (tab.value) {
            RecTab.REGISTERS -> RegistersTab(auditor, v)
            RecTab.TRAIL -> TrailTab(auditor)
            RecTab.APPROVALS -> ApprovalsTab(v)
            RecTab.EVIDENCE -> EvidenceTab(auditor)
            RecTab.RETENTION -> RetentionTab(v)
            RecTab.AUDITORS -> AuditorsTab(v)
        }
    }
}

/**
 * Lists the registers that hold records, one row each with CSV and PDF exports built from
 * registerEntries under the same auditor filter.
 */
@Composable
private fun RegistersTab(auditor: Auditors.Auditor?, v: Int) {
    // An auditor's list keeps only the registers whose codes are in auditor.registers.
    val present = remember(v) { Registers.present(AppData.records).filter { auditor == null || it.code in auditor.registers } }
    // The name printed on the PDF: an auditor as "name <email> (auditor)", staff as AppData.user.
    val by = auditor?.let { "${it.name} <${it.email}> (auditor)" } ?: AppData.user
    if (present.isEmpty()) Text("No records yet.")
    present.forEach { info ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${info.name} (${info.code}) · ${info.group}", Modifier.weight(1f))
            // The auditor's log entry is written after the saveFile call, whatever that call
            // returns.
            TextButton(onClick = {
                RecordsDesk.saveFile("Export ${info.name}", "${info.code}.csv", RecordsDesk.csv(registerEntries(info.code, auditor)).toByteArray())
                auditor?.let { RecordsDesk.auditors.logView(it, "Register CSV", info.code) }
            }) { Text("CSV") }
            TextButton(onClick = {
                RecordsDesk.saveFile("Print ${info.name}", "${info.code}.pdf", RecordsDesk.registerPdf(info.code, registerEntries(info.code, auditor), by))
                auditor?.let { RecordsDesk.auditors.logView(it, "Register PDF", info.code) }
            }) { Text("PDF") }
        }
    }
}

/**
 * A reference search that lists matching record entries and, for staff only, matching mails from
 * this PC's accounts.
 */
@Composable
private fun TrailTab(auditor: Auditors.Auditor?) {
    val searched = remember { mutableStateOf("") }
    // Passed to loadTrail. While it is true, the Search button is disabled and "Nothing found
    // yet." is hidden.
    val busy = remember { mutableStateOf(false) }
    val mails = remember { mutableStateOf<List<MessageSummary>>(emptyList()) }
    val entries = remember { mutableStateOf<List<RecordEntry>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // SimpleDateFormat with the default locale and time zone, remembered so it is built once and
    // not on each recomposition.
    val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(searched.value, { searched.value = it }, label = { Text("Reference") }, singleLine = true, modifier = Modifier.width(280.dp))
        // Record entries are filtered synchronously on the click, and only the mail search runs in
        // a coroutine. For an auditor, mails keeps its earlier value, which starts empty.
        Button(enabled = searched.value.isNotBlank() && !busy.value, onClick = {
            entries.value = RecordsDesk.evidence.trail(searched.value).filter { auditor == null || auditor.sees(it) }
            auditor?.let { RecordsDesk.auditors.logView(it, "Reference trail", searched.value) }
            // The auditor sees the records only; the mail search runs over this PC's accounts.
            if (auditor == null) scope.launch { loadTrail(busy, searched, mails) }
        }) { Text("Search") }
    }
    entries.value.forEach { e -> Text("${fmt.format(Date(e.at))} · ${Registers.info(e.register).name} · ${e.id} · ${e.by}", style = MaterialTheme.typography.bodySmall) }
    mails.value.forEach { m -> Text("${fmt.format(Date(m.date))} · ${m.from} · ${m.subject}", style = MaterialTheme.typography.bodySmall) }
    // The check looks at the typed text, not at whether a search has run, so this shows as soon as
    // text is entered before Search is pressed.
    if (!busy.value && searched.value.isNotBlank() && entries.value.isEmpty() && mails.value.isEmpty()) Text("Nothing found yet.")
}

/**
 * Lists every approval request. Waiting ones get Approve and Refuse buttons that share the single
 * note field above.
 */
@Composable
private fun ApprovalsTab(v: Int) {
    val all = remember(v) { RecordsDesk.approvals.all() }
    val note = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    if (all.isEmpty()) Text("No approvals asked for.")
    // The same note goes with every decide call, for approvals as well as refusals.
    OutlinedTextField(note.value, { note.value = it }, label = { Text("Note (needed to refuse)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    all.forEach { a ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${a.subject} · ${a.ref} · ${a.askedBy} → ${a.approver} · ${a.state.name.lowercase()}", Modifier.weight(1f))
            // Makes two buttons: ok = true is Approve, false is Refuse. The decider is Org.me's
            // address, or AppData.user if there is none. touched() runs only if decide did not
            // throw, and a thrown message goes to problem.
            if (a.state == Approvals.State.WAITING) listOf(true, false).forEach { ok ->
                TextButton(onClick = {
                    runCatching { RecordsDesk.approvals.decide(a.id, ok, Org.me?.address ?: AppData.user, note.value); RecordsDesk.touched() }
                        .onFailure { problem.value = it.message.orEmpty() }
                }) { Text(if (ok) "Approve" else "Refuse") }
            }
        }
    }
}

/**
 * Builds an evidence pack for a reference and a vessel, renders it with SimplePdf and saves it as
 * evidence.pdf.
 */
@Composable
private fun EvidenceTab(auditor: Auditors.Auditor?) {
    val ref = remember { mutableStateOf("") }
    val vessel = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(ref.value, { ref.value = it }, label = { Text("Reference") }, singleLine = true, modifier = Modifier.width(220.dp))
        OutlinedTextField(vessel.value, { vessel.value = it }, label = { Text("Vessel") }, singleLine = true, modifier = Modifier.width(220.dp))
    }
    // Staff pass an empty register set and the range 0 to Long.MAX_VALUE. An auditor passes their
    // registers and their from/to period. The pack is built and logged before the save dialog. If
    // saveFile returns null, the note is cleared; otherwise it reports the entry count and whether
    // the chain is intact.
    Button(onClick = {
        val by = auditor?.let { "${it.name} <${it.email}> (auditor)" } ?: AppData.user
        val f = EvidencePack.Filter(ref = ref.value.trim(), vessel = vessel.value.trim(), registers = auditor?.registers ?: emptySet(),
            from = auditor?.from ?: 0L, to = auditor?.to ?: Long.MAX_VALUE)
        val pack = RecordsDesk.evidence.build(f, "Evidence pack", by, System.currentTimeMillis())
        auditor?.let { RecordsDesk.auditors.logView(it, "Evidence pack", f.ref) }
        note.value = RecordsDesk.saveFile("Save the evidence pack", "evidence.pdf", SimplePdf.render(pack.lines, pack.title))
            ?.let { "Saved $it: ${pack.entries.size} entries, chain ${if (pack.chainIntact) "intact" else "BROKEN"}." } ?: ""
    }) { Text("Make the pack") }
    if (note.value.isNotEmpty()) Text(note.value)
}

@Composable
private fun RetentionTab(v: Int) {
    // The Result is remembered instead of thrown, so a failed check shows as text. due then
    // defaults to empty, which also hides the disposal button.
    val check = remember(v) { runCatching { RecordsDesk.retention.due(System.currentTimeMillis()) } }
    val due = check.getOrDefault(emptyList())
    val pending = remember(v) { RecordsDesk.pending() }
    val problem = remember { mutableStateOf("") }
    Text(check.exceptionOrNull()?.let { "The retention periods could not be checked: ${it.message.orEmpty()}" }
        ?: (if (due.isEmpty()) "Nothing is past its retention period." else "${Words.n(due.size, "record")} past their retention period and not held."))
    // Every due record's id goes into one disposal request.
    if (due.isNotEmpty()) Button(onClick = {
        runCatching { RecordsDesk.askDisposal(due.map { it.id }) }.onFailure { problem.value = it.message.orEmpty() }
    }) { Text("Ask to dispose of them") }
    // Each pending pair is a request id with its record ids. The request's state comes from
    // Org.org.state.deletions, and "gone" is shown when it is not found there.
    pending.forEach { (id, ids) ->
        val r = Org.org.state.deletions.firstOrNull { it.id == id }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Request $id: ${Words.n(ids.size, "record")} · ${r?.state?.name?.lowercase() ?: "gone"} (approved on the Departments page)", Modifier.weight(1f))
            // The Dispose button shows whatever the request's state. Refusals come back from
            // completeDisposal as a message in problem.
            TextButton(onClick = {
                runCatching { RecordsDesk.completeDisposal(id) }.onFailure { problem.value = it.message.orEmpty() }
            }) { Text("Dispose") }
        }
    }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
}

/**
 * Lists auditor IDs with their expiry and a Withdraw button, and has a form that creates a 30-day
 * ID through admin.run.
 */
@Composable
private fun AuditorsTab(v: Int) {
    val all = remember(v) { RecordsDesk.auditors.all() }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    val admin = LocalAdmin.current
    all.forEach { a ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // "ended" follows valid(now) at composition time. Withdraw depends on active, so an ID
            // that has ended but is still active still offers it.
            Text("${a.name} <${a.email}> · until ${SimpleDateFormat("d MMM yyyy").format(Date(a.expires))}" + if (a.valid(System.currentTimeMillis())) "" else " · ended", Modifier.weight(1f))
            if (a.active) TextButton(onClick = {
                admin.run("Withdrawing the auditor ID of ${a.name}") { RecordsDesk.auditors.withdraw(a.id, AppData.user, "Withdrawn"); RecordsDesk.touched() }
            }) { Text("Withdraw") }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.width(200.dp))
        OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.width(220.dp))
        OutlinedTextField(password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(180.dp))
    }
    // Only the password length gates the button. Name and email are not checked here.
    Button(enabled = password.value.length >= 8, onClick = {
        admin.run("Giving ${name.value} an auditor ID") {
            runCatching {
                val now = System.currentTimeMillis()
                // The new ID covers every register present except Auditors.AU and Auditors.AUL.
                val codes = Registers.present(AppData.records).map { it.code }.filter { it != Auditors.AU && it != Auditors.AUL }.toSet()
                // The period starts at 0, and the ID expires 30 × 86,400,000 = 2,592,000,000 ms
                // after now.
                val a = RecordsDesk.auditors.create(name.value, email.value.trim(), codes, 0L, now, now + 30 * 86_400_000L, AppData.user, now)
                // The ID already exists when its password is set. If this throws, the fields stay
                // filled and the message goes to problem.
                RecordsDesk.setAuditorPassword(a.id, password.value.toCharArray())
                // The fields are cleared only after creation and the password have both succeeded.
                name.value = ""; email.value = ""; password.value = ""
                RecordsDesk.touched()
            }.onFailure { problem.value = it.message.orEmpty() }
        }
    }) { Text("Give an auditor ID (30 days)") }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
}
