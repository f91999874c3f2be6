/*
 * Builds the marine desk screen: a batch reader for recent mail, then three tabs for pasting a
 * noon report, pasting a statement of facts, or comparing two clause texts. Pasted text is first
 * read by the rule parsers and shown in a review card, and only Add writes it to MarineDesk, where
 * the stored noon and SOF entries are listed from. Each tab reads MarineDesk.version, so its lists
 * redraw after any add, remove or undo. A jump through MarineJump picks the tab and fills its
 * paste box. The AI buttons appear only when MarineDesk.aiOn is true, and they hand their states
 * to coroutines.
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
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.ClauseDiff
import com.dalrerio.mail.core.ai.NoonReports
import com.dalrerio.mail.core.ai.NoonRow
import com.dalrerio.mail.core.ai.SofEvent
import com.dalrerio.mail.core.ai.SofEvents
import com.dalrerio.mail.core.plan.ClientWords
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Renders times like 5 Mar 14:30 in whatever zone evLine is given, with no year shown.
 */
private val EV_FMT = DateTimeFormatter.ofPattern("d MMM HH:mm")

/** Noon reports, statements of facts and clause comparison, read from mail or pasted. */
@Composable
fun MarineScreen() {
    // If reading the profile throws, the terms are built from null instead.
    val terms = remember { ClientWords.of(runCatching { AppData.profile }.getOrNull()) }
    val zone = remember { Organiser.shipZone() }
    val tab = remember { mutableStateOf(MarineTab.NOON) }
    val noonText = remember { mutableStateOf("") }
    // Both paste texts live here rather than in the tabs, so they survive a tab switch. The tabs'
    // own review and undo state is lost when they leave the composition.
    val sofText = remember { mutableStateOf("") }
    // A jump from a mail lands on its tab with the text to read.
    LaunchedEffect(MarineJump.asked) {
        // Reruns whenever MarineJump.asked changes. A null from take() leaves the screen as it is;
        // true opens the SOF tab and false opens the noon tab. The paste box is overwritten only
        // when the matching paste is non-null.
        MarineJump.take()?.let { sof ->
            tab.value = if (sof) MarineTab.SOF else MarineTab.NOON
            if (sof) MarineJump.sofPaste?.let { sofText.value = it } else MarineJump.noonPaste?.let { noonText.value = it }
        }
    }
    // Read on every change of the desk, so adds and removes show at once.
    @Suppress("UNUSED_VARIABLE") val v = MarineDesk.version
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle(terms.reports)
        Text(terms.reportsBlurb, style = MaterialTheme.typography.bodySmall)
        // The batch reader sits above the tabs, so it shows whichever tab is chosen.
        MarineBatch(zone)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            // One chip per MarineTab entry, labelled through the client terms.
            MarineTab.entries.forEach { t ->
                FilterChip(selected = tab.value == t, onClick = { tab.value = t }, label = { Text(t.label(terms)) })
            }
        }
        when (tab.value) {
            MarineTab.NOON -> NoonTab(noonText)
            MarineTab.SOF -> SofTab(sofText, zone)
            MarineTab.CLAUSES -> ClausesTab()
        }
    }
}

/** "Read the mail": recent mail sorted into noon reports and statements of facts, added by tick. */
@Composable
private fun MarineBatch(zone: ZoneId) {
    val scope = rememberCoroutineScope()
    // Null means no batch is open; the card below is shown only while a list is held.
    val items = remember { mutableStateOf<List<BatchItem>?>(null) }
    val note = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            note.value = "Reading…"
            scope.launch {
                // Takes every indexed mail, newest first, and lets marineBatchItems sort it; the
                // note shows Reading… until that returns.
                val mails = Organiser.index.everything().map { it.first }.sortedByDescending { it.date }
                items.value = marineBatchItems(mails, zone)
                note.value = ""
            }
        }) { Text("Read the mail") }
        if (note.value.isNotEmpty()) Text(note.value, style = MaterialTheme.typography.labelMedium)
    }
    val list = items.value ?: return
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(10.dp)) {
            list.forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Kind 0 items cannot be ticked. Kind 1 is shown as a noon report and kind 2
                    // as a statement of facts with its event count; any other kind shows b.why.
                    Checkbox(b.ticked, { b.ticked = it }, enabled = b.kind != 0)
                    Text(
                        b.mail.subject.ifBlank { "(no subject)" } + " · " + when (b.kind) {
                            1 -> "noon report"
                            2 -> "SOF, ${b.ev.size} events" + (if (b.ves.isNotBlank()) " · ${b.ves}" else "")
                            else -> b.why
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adds each ticked item under its mail's source key and counts what went in. A
                // kind 1 item with a null row is skipped and not counted, so three ticked items,
                // one of them such a row, report Added 2. The list is then closed.
                Button(onClick = {
                    var n = 0
                    list.filter { it.ticked && it.kind != 0 }.forEach { b ->
                        val r = b.row
                        if (b.kind == 1 && r != null) { MarineDesk.addNoon(r, b.source); n++ }
                        if (b.kind == 2) { MarineDesk.addSof(b.ves, b.prt, b.ev, b.source); n++ }
                    }
                    items.value = null; note.value = "Added ${n}."
                }) { Text("Add ticked") }
                // Closes the list without adding anything.
                TextButton(onClick = { items.value = null }) { Text("Close") }
            }
        }
    }
}

@Composable
private fun NoonTab(text: MutableState<String>) {
    @Suppress("UNUSED_VARIABLE") val v = MarineDesk.version
    val scope = rememberCoroutineScope()
    val review = remember { mutableStateOf<NoonRow?>(null) }
    val problem = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    // Holds the index and entry of the last removed report only; a second remove replaces it.
    val undo = remember { mutableStateOf<Pair<Int, NoonEntry>?>(null) }
    // Editing the text clears any earlier problem message.
    OutlinedTextField(text.value, { text.value = it; problem.value = "" }, label = { Text("Paste a noon report") },
        modifier = Modifier.fillMaxWidth(), minLines = 3)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The rule parser gets an empty subject here. An unusable row sets the problem and leaves
        // any earlier review card in place.
        OutlinedButton(enabled = text.value.isNotBlank(), onClick = {
            val row = NoonReports.parse("", text.value)
            if (row.isUsable) review.value = row else problem.value = "No position, speed, ETA or ROB found."
        }) { Text("Read") }
        // Shown only when the desk has AI on. Working blocks a second request and is handed to
        // noonReview together with the text, review and problem states.
        if (MarineDesk.aiOn) OutlinedButton(enabled = text.value.isNotBlank() && !working.value, onClick = {
            working.value = true; problem.value = ""
            scope.launch { noonReview(text, review, problem, working) }
        }) { Text(if (working.value) "Reading…" else "Read with AI") }
        OutlinedButton(onClick = { RecordsDesk.saveFile("Export noon reports", "noon-reports.csv", MarineDesk.noonCsv()) }) {
            Text("Export CSV")
        }
    }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    review.value?.let { r ->
        Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Column(Modifier.padding(10.dp)) {
                Text(noonLine(r), style = MaterialTheme.typography.bodySmall)
                Row {
                    // Stored without a source key; then both the review and the paste box are
                    // cleared.
                    Button(onClick = { MarineDesk.addNoon(r); review.value = null; text.value = "" }) { Text("Add") }
                    TextButton(onClick = { review.value = null }) { Text("Discard") }
                }
            }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    // Hands restoreNoon the index the entry had when it was removed.
    undo.value?.let { (i, e) ->
        TextButton(onClick = { MarineDesk.restoreNoon(i, e); undo.value = null }) { Text("Undo remove") }
    }
    // Remove works by list index, and the entry is kept so Undo can put it back.
    MarineDesk.noon().forEachIndexed { i, e ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Stored entries are turned back into rows for display, and AI-read ones get an AI
            // mark.
            Text(noonLine(MarineDesk.row(e)) + if (e.byAi) " · AI" else "", Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { MarineDesk.removeNoon(i); undo.value = i to e }) { Text("Remove") }
        }
    }
}

/**
 * Joins the non-blank fields, with units and labels added. Blanks are dropped so no empty
 * separators appear: vessel Aster and speed 12.5 with every other field blank gives Aster · 12.5
 * kn.
 */
private fun noonLine(r: NoonRow): String = listOf(
    r.vessel, r.date, r.position,
    if (r.speed.isBlank()) "" else "${r.speed} kn",
    if (r.eta.isBlank()) "" else "ETA ${r.eta}",
    if (r.robFuel.isBlank()) "" else "ROB ${r.robFuel}",
).filter { it.isNotBlank() }.joinToString(" · ")

@Composable
private fun SofTab(text: MutableState<String>, zone: ZoneId) {
    @Suppress("UNUSED_VARIABLE") val v = MarineDesk.version
    val scope = rememberCoroutineScope()
    // An empty list means no review card is shown.
    val review = remember { mutableStateOf<List<SofEvent>>(emptyList()) }
    val vessel = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    // Only the last removed statement is kept for undo.
    val undo = remember { mutableStateOf<SofEntry?>(null) }
    OutlinedTextField(text.value, { text.value = it; problem.value = "" }, label = { Text("Paste a statement of facts") },
        modifier = Modifier.fillMaxWidth(), minLines = 3)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Lines are read in the ship zone, with today's date in that zone. Vessel and port are
        // guessed from the text alone and stay editable in the card.
        OutlinedButton(enabled = text.value.isNotBlank(), onClick = {
            val events = SofEvents.parse(text.value, zone, LocalDate.now(zone))
            if (events.isEmpty()) problem.value = "No dated and timed lines found."
            else {
                review.value = events
                val (v, p) = MarineDesk.guessVesselPort("", text.value)
                vessel.value = v; port.value = p
            }
        }) { Text("Read") }
        // Given the zone and every review field, so sofReview can fill them.
        if (MarineDesk.aiOn) OutlinedButton(enabled = text.value.isNotBlank() && !working.value, onClick = {
            working.value = true; problem.value = ""
            scope.launch { sofReview(zone, text, review, vessel, port, problem, working) }
        }) { Text(if (working.value) "Reading…" else "Read with AI") }
    }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    if (review.value.isNotEmpty()) Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(vessel.value, { vessel.value = it }, label = { Text("Vessel") }, singleLine = true, modifier = Modifier.width(220.dp))
                OutlinedTextField(port.value, { port.value = it }, label = { Text("Port") }, singleLine = true, modifier = Modifier.width(220.dp))
            }
            // Each parsed event is shown through the same toEv conversion that Add stores.
            review.value.forEach { Text(evLine(it.toEv(), zone), style = MaterialTheme.typography.bodySmall) }
            Row {
                // Stored with the edited vessel and port and no source key; the review and the
                // paste box are then cleared.
                Button(onClick = {
                    MarineDesk.addSof(vessel.value, port.value, review.value.map { it.toEv() })
                    review.value = emptyList(); text.value = ""
                }) { Text("Add") }
                TextButton(onClick = { review.value = emptyList() }) { Text("Discard") }
            }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    undo.value?.let { e -> TextButton(onClick = { MarineDesk.restoreSof(e); undo.value = null }) { Text("Undo remove") } }
    // Each stored statement gets a header, with placeholders for a blank vessel or port, followed
    // by its events.
    MarineDesk.sofs().forEach { e ->
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${e.vessel.ifBlank { "Vessel?" }} · ${e.port.ifBlank { "port?" }} · ${e.events.size} events",
                    Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // The file name uses the vessel, or the word vessel when it is blank, as in
                // sof-Aster.csv.
                TextButton(onClick = {
                    RecordsDesk.saveFile("Export statement of facts", "sof-${e.vessel.ifBlank { "vessel" }}.csv", MarineDesk.sofCsv(e, zone))
                }) { Text("CSV") }
                // Removed by id, with the whole entry kept for Undo.
                TextButton(onClick = { MarineDesk.removeSof(e.id); undo.value = e }) { Text("Remove") }
            }
            e.events.forEach { ev ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(evLine(ev, zone), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Stores a copy without this event. List minus drops only the first equal
                    // element, so of two identical events one stays.
                    TextButton(onClick = { MarineDesk.updateSof(e.copy(events = e.events - ev)) }) { Text("×") }
                }
            }
        }
    }
}

/**
 * Shows the start, then an optional end after a dash, two spaces and the event text, as in 5 Mar
 * 08:00 – 5 Mar 10:30  Loading. AI-read events get (AI) at the end.
 */
private fun evLine(e: SofEv, zone: ZoneId): String =
    EV_FMT.format(Instant.ofEpochMilli(e.start).atZone(zone)) +
        (e.end?.let { " – " + EV_FMT.format(Instant.ofEpochMilli(it).atZone(zone)) } ?: "") + "  " + e.event +
        if (e.byAi) " (AI)" else ""

@Composable
private fun ClausesTab() {
    val scope = rememberCoroutineScope()
    // These texts live in the tab, so they are forgotten when another tab is chosen.
    val before = remember { mutableStateOf("") }
    val after = remember { mutableStateOf("") }
    // Null means nothing has been compared yet; an empty list keeps the explain button disabled.
    val changes = remember { mutableStateOf<List<ClauseDiff.Change>?>(null) }
    val explained = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(before.value, { before.value = it }, label = { Text("Earlier text") }, modifier = Modifier.weight(1f), minLines = 6)
        OutlinedTextField(after.value, { after.value = it }, label = { Text("New text") }, modifier = Modifier.weight(1f), minLines = 6)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Needs both texts. A new comparison clears the old explanation and problem, so neither
        // can describe a different diff.
        Button(enabled = before.value.isNotBlank() && after.value.isNotBlank(), onClick = {
            changes.value = ClauseDiff.diff(before.value, after.value); explained.value = ""; problem.value = ""
        }) { Text("Compare") }
        // Explaining needs a non-empty diff; runClauseExplanation is given the changes and the
        // states to fill.
        if (MarineDesk.aiOn) OutlinedButton(enabled = !changes.value.isNullOrEmpty() && !working.value, onClick = {
            working.value = true; problem.value = ""
            scope.launch { runClauseExplanation(changes, explained, problem, working) }
        }) { Text(if (working.value) "Explaining…" else "Explain in plain words") }
    }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    // A blank explanation is passed to the report as null.
    changes.value?.let { list ->
        Text(ClauseDiff.report(list, explained.value.ifBlank { null }), style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 6.dp))
    }
}
