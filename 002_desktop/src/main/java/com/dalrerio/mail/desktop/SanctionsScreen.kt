/*
 * Screens parties against the sanctions lists held and lays out the compliance tabs around that,
 * with a chip row picking one tab. Each tab reads from Sanctions (record, cases, prefs, progress)
 * or from Blocklist and writes changes straight through those objects. A tab sees its own changes
 * by bumping a counter that keys a remember block, so its list is read again only after a change.
 * Case changes bump the shared Sanctions.casesVersion, while the watchlist and blocklist keep
 * local counters. Most calls are wrapped in runCatching, and their failure message is shown as an
 * error line.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.sanctions.ComplianceGuide
import com.dalrerio.mail.core.sanctions.Hit
import com.dalrerio.mail.core.sanctions.ListUrls
import com.dalrerio.mail.core.sanctions.Party
import com.dalrerio.mail.core.sanctions.PartyType
import com.dalrerio.mail.core.sanctions.SanctionsCases
import kotlinx.coroutines.launch
import java.awt.Desktop
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date

/** Screen one party typed by hand against the lists held; the screening is recorded. */
fun checkParty(name: String, imo: String, domain: String, by: String = AppData.user): Pair<String, List<Hit>> {
    // An IMO alone makes the party a vessel; otherwise its type is left unknown.
    val type = if (imo.isNotBlank()) PartyType.VESSEL else PartyType.UNKNOWN
    // The party's fields are trimmed and the domain lowercased, but the record's description joins
    // the raw non-blank inputs: name "Sea Star" and domain "x.com" give "Checked by hand: Sea Star
    // · x.com".
    val (entry, hits) = Sanctions.record.screen(listOf(Party(name.trim(), type, imo.trim(), domain.trim().lowercase(), "Checked by hand")),
        "Checked by hand: ${listOf(name, imo, domain).filter { it.isNotBlank() }.joinToString(" · ")}", "Check a party", by)
    // Returns the id of the recorded screening with its hits, so the caller can cite the record
    // even when nothing matched.
    return entry.id to hits
}

/** Sanctions screening: check a party, cases, watchlist, company blocklist, the record and the lists. */
@Composable
fun SanctionsScreen() {
    Sanctions.progress.collectAsState().value // the held-lists line is read again after an update
    // The chosen tab starts at CHECK each time the screen enters composition.
    val tab = remember { mutableStateOf(SanctionsTab.CHECK) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Sanctions screening")
        Text(Sanctions.listsLine(), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            // Filter chips act as tabs here; exactly one is selected, the one equal to tab.
            SanctionsTab.entries.forEach { t -> FilterChip(tab.value == t, { tab.value = t }, label = { Text(t.label) }) }
        }
        when (tab.value) {
            SanctionsTab.CHECK -> CheckTab()
            SanctionsTab.CASES -> CasesTab()
            SanctionsTab.WATCH -> WatchTab()
            SanctionsTab.BLOCK -> BlockTab()
            SanctionsTab.RECORD -> RecordTab()
            SanctionsTab.LISTS -> ListsTab()
        }
    }
}

@Composable
private fun CheckTab() {
    val name = remember { mutableStateOf("") }
    val imo = remember { mutableStateOf("") }
    val domain = remember { mutableStateOf("") }
    // Holds the last successful check; a failed check leaves it in place and only sets problem.
    val result = remember { mutableStateOf<Pair<String, List<Hit>>?>(null) }
    val problem = remember { mutableStateOf("") }
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(imo.value, { imo.value = it }, label = { Text("IMO") }, singleLine = true, modifier = Modifier.width(200.dp))
        OutlinedTextField(domain.value, { domain.value = it }, label = { Text("Domain") }, singleLine = true, modifier = Modifier.width(260.dp))
    }
    // Enabled when any one of name, IMO or domain is filled in. Exceptions from screening become a
    // message, with a fixed fallback when the exception has none.
    Button(enabled = name.value.isNotBlank() || imo.value.isNotBlank() || domain.value.isNotBlank(), onClick = {
        problem.value = ""
        runCatching { checkParty(name.value, imo.value, domain.value) }
            .onSuccess { result.value = it }.onFailure { problem.value = it.message ?: "The check failed." }
    }) { Text("Check") }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    result.value?.let { (id, hits) ->
        if (hits.isEmpty()) Text("No match on the lists held. Recorded as $id.")
        else {
            // Each hit shows its strength name in lower case, the matched name and the sources it
            // came from.
            hits.forEach { h -> Text("${h.strength.name.lowercase()}: ${h.matchedName} (${h.sources})", style = MaterialTheme.typography.bodyMedium) }
            HitActions(hits, id)
            // Reads the fields as they are now, so an edit made after the check is what the band
            // receives.
            HitExplainBand(name.value, imo.value, domain.value, hits)
        }
    }
}

@Composable
private fun CasesTab() {
    val v = Sanctions.casesVersion.collectAsState().value
    // Keyed on the version, so the cases are read again only after an action bumps casesVersion; a
    // read failure is kept and shown below.
    val read = remember(v) { runCatching { Sanctions.cases.all() } }
    val cases = read.getOrDefault(emptyList())
    val reason = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    // Alerts come from a shared flow and stay listed until Clear alerts empties them.
    val alerts = Sanctions.alerts.collectAsState().value
    val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
    alerts.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    if (alerts.isNotEmpty()) TextButton(onClick = { Sanctions.clearAlerts() }) { Text("Clear alerts") }
    if (read.isFailure) Text("The cases could not be read: ${read.exceptionOrNull()?.message.orEmpty()}", color = MaterialTheme.colorScheme.error)
    else if (cases.isEmpty()) Text("No cases.")
    // One note field serves every case: deciding, escalating, noting and reopening all read it.
    OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Reason or note") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    cases.forEach { c ->
        Text(c.title, style = MaterialTheme.typography.bodyMedium)
        Text("${c.status.label} · ${c.strength} · ${c.why}", style = MaterialTheme.typography.labelSmall)
        c.notes.forEach { Text(it, style = MaterialTheme.typography.labelSmall) }
        // Keyed on the case id, so each case keeps its own History toggle.
        val shown = remember(c.id) { mutableStateOf(false) }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // An open case gets one button per closing status, each labelled with the text before
            // ':' of the status label. Deciding leaves the reason text in place, unlike Add note
            // and Reopen.
            if (c.open) SanctionsCases.Status.entries.filter { it.closed }.forEach { s ->
                TextButton(onClick = {
                    problem.value = ""
                    runCatching { Sanctions.cases.decide(c.id, s, reason.value, AppData.user); Sanctions.casesVersion.value++ }
                        .onFailure { problem.value = it.message.orEmpty() }
                }) { Text(s.label.substringBefore(':')) }
            }
            // Escalation is offered only for open cases, and only once a compliance address is set
            // on the Lists tab.
            val to = Sanctions.prefs.complianceAddress
            if (c.open && to.isNotBlank()) TextButton(onClick = {
                problem.value = ""
                runCatching {
                    // Escalates first, then builds the subject and body from the escalation's
                    // result, the user and the lists line.
                    val (subject, body) = Sanctions.cases.escalationMail(Sanctions.cases.escalate(c.id, to, AppData.user), AppData.user, Sanctions.listsLine())
                    // Puts the escalation mail into Drafts.pending addressed to the compliance
                    // address, then bumps the version so the case is read again.
                    Drafts.pending = Draft(to = to, subject = subject, body = body)
                    Sanctions.casesVersion.value++
                }
                    .onFailure { problem.value = it.message.orEmpty() }
            }) { Text("Escalate") }
            TextButton(onClick = {
                problem.value = ""
                runCatching { Sanctions.cases.note(c.id, reason.value, AppData.user); reason.value = ""; Sanctions.casesVersion.value++ }
                    .onFailure { problem.value = it.message.orEmpty() }
            }) { Text("Add note") }
            if (!c.open) TextButton(onClick = {
                problem.value = ""
                runCatching { Sanctions.cases.reopen(c.id, reason.value, AppData.user); reason.value = ""; Sanctions.casesVersion.value++ }
                    .onFailure { problem.value = it.message.orEmpty() }
            }) { Text("Reopen") }
            TextButton(onClick = { shown.value = !shown.value }) { Text("History") }
            // The case PDF is headed with the own company name, or the user's name when that is
            // blank.
            TextButton(onClick = {
                RecordsDesk.saveFile("Save the case", "case-${c.id}.pdf", Sanctions.cases.pdf(c, Sanctions.listsLine(), ownCompany().ifBlank { AppData.user }))
            }) { Text("PDF") }
        }
        // One line per history entry: time, who acted, and the status it recorded.
        if (shown.value) Sanctions.cases.history(c.id).forEach {
            Text("${fmt.format(Date(it.at))} · ${it.by} · ${it.data["status"]}", style = MaterialTheme.typography.labelSmall)
        }
        HorizontalDivider()
    }
}

@Composable
private fun WatchTab() {
    // A local counter; raising it makes the remember below read the watchlist again.
    val v = remember { mutableStateOf(0) }
    val list = remember(v.value) { runCatching { Sanctions.record.watchlist() }.getOrDefault(emptyList()) }
    val name = remember { mutableStateOf("") }
    val imo = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    list.forEach { w ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Open hits are the hit keys with no clearance. Hits {a, b, c} with b cleared show " ·
            // 2 hit(s)" after the party.
            Text("${w.name} ${w.imo} ${w.domain}".trim() + if ((w.hits - w.cleared.keys).isEmpty()) "" else " · ${(w.hits - w.cleared.keys).size} hit(s)", Modifier.weight(1f))
            // One Clear button per open hit key; each uses the shared reason text as the reason
            // the party differs.
            for (key in w.hits - w.cleared.keys) TextButton(onClick = {
                problem.value = ""
                runCatching { Sanctions.record.clear(w.id, key, reason.value, AppData.user); v.value++ }.onFailure { problem.value = it.message.orEmpty() }
            }) { Text("Clear $key") }
            TextButton(onClick = { Sanctions.record.unwatch(w.id, AppData.user); v.value++ }) { Text("Remove") }
        }
    }
    // The reason field appears only while some watched party has an open hit.
    if (list.any { (it.hits - it.cleared.keys).isNotEmpty() })
        OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Why this is a different party") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.width(260.dp))
        OutlinedTextField(imo.value, { imo.value = it }, label = { Text("IMO") }, singleLine = true, modifier = Modifier.width(160.dp))
        // No check is made on the name before watching; an error from the record is shown instead.
        Button(onClick = {
            problem.value = ""
            runCatching { Sanctions.record.watch(name.value, AppData.user, imo = imo.value); name.value = ""; imo.value = ""; v.value++ }
                .onFailure { problem.value = it.message.orEmpty() }
        }) { Text("Watch") }
    }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun BlockTab() {
    val v = remember { mutableStateOf(0) }
    // Read again only when v changes after an add or remove.
    val list = remember(v.value) { Blocklist.entries() }
    val name = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    // Every blocklist change goes through admin.run with a description of what is being done.
    val admin = LocalAdmin.current
    // When the list comes from the hub, it is shown read-only, with no Remove or Add.
    if (Blocklist.fromHub) Text("Kept by the Master: changes come from the hub.", style = MaterialTheme.typography.bodySmall)
    list.forEach { e ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${e.name} · ${e.reason}", Modifier.weight(1f))
            if (!Blocklist.fromHub) TextButton(onClick = {
                admin.run("Removing ${e.name} from the blocklist") { Blocklist.remove(e.id, AppData.user); v.value++ }
            }) { Text("Remove") }
        }
    }
    if (!Blocklist.fromHub) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Party") }, singleLine = true, modifier = Modifier.width(240.dp))
            OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Why") }, singleLine = true, modifier = Modifier.width(240.dp))
            // The party is added as an entity with empty IMO and domain; the fields clear only on
            // success.
            Button(onClick = {
                admin.run("Adding ${name.value} to the blocklist") {
                    problem.value = ""
                    runCatching { Blocklist.add(name.value, PartyType.ENTITY, "", "", reason.value, AppData.user); name.value = ""; reason.value = ""; v.value++ }
                        .onFailure { problem.value = it.message.orEmpty() }
                }
            }) { Text("Add") }
        }
        if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun RecordTab() {
    val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
    // Read once when the tab enters composition. Switching tabs and back reads the record again.
    val entries = remember { runCatching { Sanctions.record.screenings() }.getOrDefault(emptyList()) }
    // The export takes every entry read, not only the 200 shown.
    OutlinedButton(enabled = entries.isNotEmpty(), onClick = {
        RecordsDesk.saveFile("Export the screening record", "screenings.csv", RecordsDesk.csv(entries).toByteArray())
    }) { Text("Export CSV") }
    if (entries.isEmpty()) Text("Nothing screened yet.")
    // At most the first 200 entries are drawn, in the order screenings() returns them.
    entries.take(200).forEach { e ->
        // Blocklist and hub events sit in the same register with an "event" in place of "what";
        // arrival matches add the mail and the reason, and a decision made on a screening follows.
        val what = listOfNotNull(e.data["what"] ?: listOfNotNull(e.data["event"], e.data["name"]).joinToString(": "),
            e.data["from"]?.let { "$it: ${e.data["subject"].orEmpty()}" }, e.data["why"], e.data["decision"]?.let { "decision: $it" }).joinToString(" · ")
        // The hit count appears only when the entry records one, and the line always ends with who
        // acted.
        Text("${fmt.format(Date(e.at))} · $what · " + (e.data["hits"]?.let { "$it hit(s) · " } ?: "") + e.by, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ListsTab() {
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Progress text from the list update, shown only while this tab's update is running.
    val progress = Sanctions.progress.collectAsState().value
    val scope = rememberCoroutineScope()
    Text(Sanctions.listsLine())
    // Busy disables the button and is set false once updateListsTab returns.
    Button(enabled = !busy.value, onClick = {
        busy.value = true
        scope.launch { updateListsTab(message); busy.value = false }
    }) { Text("Update lists now") }
    if (busy.value && progress.isNotBlank()) Text(progress, style = MaterialTheme.typography.bodySmall)
    if (message.value.isNotBlank()) Text(message.value)
    // Mail is screened only once screening is on (SanctionsPrefs.enabled); escalations go to the compliance address.
    val prefs = remember { mutableStateOf(Sanctions.prefs) }
    // Pref changes go through admin.run with a description of the change.
    val admin = LocalAdmin.current
    // Writes the new prefs to Sanctions.prefs, then mirrors them into the local state so the
    // checkbox redraws.
    fun change(what: String, f: (SanctionsPrefs) -> SanctionsPrefs) = admin.run(what) { Sanctions.prefs = f(Sanctions.prefs); prefs.value = Sanctions.prefs }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(prefs.value.enabled, { on -> change("Changing sanctions screening") { it.copy(enabled = on) } })
        Text("Screen mail against the lists, and update them daily")
    }
    // Starts from the saved address; typing changes nothing until Save, which stores the trimmed
    // text.
    val to = remember { mutableStateOf(prefs.value.complianceAddress) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(to.value, { to.value = it }, label = { Text("Compliance address for escalations") }, singleLine = true, modifier = Modifier.width(320.dp))
        OutlinedButton(onClick = { change("Changing the compliance address") { it.copy(complianceAddress = to.value.trim()) } }) { Text("Save") }
    }
    // Each source page opens in the system browser; if the desktop cannot browse, the click does
    // nothing.
    ListUrls.SOURCE_PAGES.forEach { (s, url) -> TextButton(onClick = { runCatching { Desktop.getDesktop().browse(URI(url)) } }) { Text("${s.authority}: official page") } }
    ComplianceGuide.POLICY.forEach { s ->
        Text(s.title, style = MaterialTheme.typography.titleSmall)
        s.points.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
    }
    Text("UAE EOCN", style = MaterialTheme.typography.titleSmall)
    ComplianceGuide.EOCN.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
    Text(ComplianceGuide.WARRANTY_NOTE)
    // Selectable so the template text can be copied out.
    SelectionContainer { Text(ComplianceGuide.WARRANTY_TEMPLATE) }
}
