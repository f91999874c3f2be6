/*
 * Draws a card listing a vessel file's laytime clocks, each with its status, demurrage or despatch
 * and run-out time, plus buttons to pull stoppages from statement-of-facts mail, compose a
 * statement, edit or remove the clock. The clocks come from Laytimes.store and are re-read when
 * the file or Laytimes.version changes; every store write here is followed by Laytimes.changed().
 * Editing runs through one shared editing state: setting it to a clock opens ClockEditor, and
 * clearing it closes the dialog. Times are shown and typed in the zone from Organiser.shipZone()
 * with a single pattern.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.Laytime
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.LaytimeClock
import com.dalrerio.mail.core.organise.LaytimeClocks
import com.dalrerio.mail.core.text.Words
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * The same pattern formats times on the card and parses the NOR typed in the editor, so a shown
 * NOR can be saved back as it is, though any seconds in it are lost on that save.
 */
private val CLOCK_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** The laytime clocks of a vessel file: reading, stoppages from its statements of facts, statement. */
@Composable
fun LaytimeCard(p: ClientFiles.Page, onCompose: (Draft) -> Unit) {
    // When laytime is switched off the card draws nothing at all.
    if (!Laytimes.on()) return
    val v = Laytimes.version
    val clocks = remember(p.entry.id, v) { Laytimes.store.of(p.entry.id) }
    val zone = remember { Organiser.shipZone() }
    val scope = rememberCoroutineScope()
    // These states are keyed on the file id, so moving to another file drops an open editor, the
    // note and any candidates.
    val editing = remember(p.entry.id) { mutableStateOf<LaytimeClock?>(null) }
    val note = remember(p.entry.id) { mutableStateOf<String?>(null) }
    // Stoppage candidates offered for one clock at a time.
    val candsFor = remember(p.entry.id) { mutableStateOf<String?>(null) }
    // Candidates for the clock named in candsFor, filled by the loader launched from that clock's
    // row.
    val cands = remember(p.entry.id) { mutableStateOf<List<LaytimeClocks.Candidate>>(emptyList()) }
    // Read once per composition: the used share and run-out time stay as of the last redraw, and a
    // new clock's NOR starts at this instant.
    val now = System.currentTimeMillis()
    Card(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Laytime", fontWeight = FontWeight.Bold)
            clocks.forEach { c ->
                val s = LaytimeClocks.status(c, now)
                val st = s.statement
                // The used share is truncated, so 0.457 shows as 45%. Demurrage is shown when the
                // statement is on demurrage; otherwise despatch appears only when above zero, and
                // the run-out part appears only when expiresAt is set.
                Text(
                    "${c.port} · ${s.state.label} · ${(s.used * 100).toInt()}% used" +
                        (if (st.onDemurrage) " · demurrage ${LaytimeClocks.money(st.demurrage, c.currency)}"
                        else if (st.despatch > 0) " · despatch ${LaytimeClocks.money(st.despatch, c.currency)}" else "") +
                        (s.expiresAt?.let { " · runs out ${CLOCK_FMT.format(java.time.Instant.ofEpochMilli(it).atZone(zone))}" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Pointing candsFor at this clock and emptying the list first hides rows from
                    // any earlier load, including another clock's, until the loader fills cands.
                    TextButton(onClick = {
                        candsFor.value = c.id; cands.value = emptyList()
                        scope.launch { loadClockRowCandidates(c, { note.value = it }, p, zone, cands) }
                    }) { Text("Stoppages from SOF") }
                    TextButton(onClick = {
                        onCompose(Draft(
                            subject = "Laytime statement: ${p.entry.name} at ${c.port}",
                            body = Laytime.text(st, p.entry.name, c.port, zone),
                        ))
                    }) { Text("Statement") }
                    TextButton(onClick = { editing.value = c }) { Text("Edit") }
                    TextButton(onClick = { Laytimes.store.delete(c.id); Laytimes.changed() }) { Text("Remove") }
                }
                // Only the clock named in candsFor shows candidates, so only one list is open at a
                // time.
                if (candsFor.value == c.id && cands.value.isNotEmpty()) {
                    cands.value.forEachIndexed { i, k ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The state holds a read-only list, so a copy with item i replaced is
                            // assigned back; assigning that new value is what redraws the row.
                            Checkbox(k.ticked, { t -> cands.value = cands.value.toMutableList().also { it[i] = k.copy(ticked = t) } })
                            Text(
                                "${CLOCK_FMT.format(java.time.Instant.ofEpochMilli(k.span.start).atZone(zone))} – " +
                                    "${CLOCK_FMT.format(java.time.Instant.ofEpochMilli(k.span.end).atZone(zone))} " +
                                    (if (k.waiting) "(waiting) " else "") + k.span.why,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Only ticked spans are passed on. The note shows the count the store returns,
                    // then the candidate list closes and the clocks are refreshed.
                    OutlinedButton(onClick = {
                        val added = Laytimes.store.addStoppages(c.id, cands.value.filter { it.ticked }.map { it.span })
                        note.value = "Added ${Words.n(added.toLong(), "stoppage")}."
                        candsFor.value = null; cands.value = emptyList(); Laytimes.changed()
                    }) { Text("Add ticked") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The editor shows a zero allowance and a negative rate as empty fields, so a new
                // clock opens with both blank.
                OutlinedButton(onClick = {
                    editing.value = LaytimeClock(fileId = p.entry.id, port = "", norTendered = now,
                        allowedHours = 0.0, demurragePerDay = -1.0)
                }) { Text("New clock") }
                // Runs in the card's coroutine scope and is handed editing and note, the same
                // states this card reads, so its result can open the editor or show a note.
                OutlinedButton(onClick = { scope.launch { p.fillLaytimeFromSofMail(zone, editing, note) } }) {
                    Text("New clock from SOF")
                }
            }
            note.value?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        }
    }
    // The dialog is drawn whenever editing holds a clock, whether it was set by Edit, New clock or
    // the fill from SOF mail.
    editing.value?.let { ClockEditor(it, zone, editing, note) }
}

/** Port, NOR, allowance and rates of one clock; the store refuses what is missing. */
@Composable
private fun ClockEditor(c: LaytimeClock, zone: ZoneId, editing: MutableState<LaytimeClock?>, note: MutableState<String?>) {
    // All fields are keyed on the clock, so opening a different clock starts from its values, not
    // from the last typed text.
    val port = remember(c) { mutableStateOf(c.port) }
    val nor = remember(c) { mutableStateOf(CLOCK_FMT.format(java.time.Instant.ofEpochMilli(c.norTendered).atZone(zone))) }
    // An allowance of zero or less shows as empty. A rate of zero shows as 0.0, and only a
    // negative rate shows as empty.
    val allowed = remember(c) { mutableStateOf(if (c.allowedHours > 0) c.allowedHours.toString() else "") }
    val rate = remember(c) { mutableStateOf(if (c.demurragePerDay >= 0) c.demurragePerDay.toString() else "") }
    val currency = remember(c) { mutableStateOf(c.currency) }
    val problem = remember(c) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { editing.value = null },
        title = { Text(if (c.id.isBlank()) "New laytime clock" else "Laytime at ${c.port}") },
        confirmButton = {
            TextButton(onClick = {
                runCatching {
                    // The NOR text is read as a minute in the ship's zone. Text that does not
                    // match the pattern throws here and lands in onFailure, as does any refusal
                    // from the store. The fixed hint is shown only when the error carries no
                    // message.
                    val norAt = LocalDateTime.parse(nor.value.trim(), CLOCK_FMT).atZone(zone).toInstant().toEpochMilli()
                    // Empty or unreadable numbers fall back to 0.0 hours and -1.0 per day. The
                    // currency is trimmed and upper-cased, so " usd " saves as USD, and a blank
                    // currency also saves as USD.
                    Laytimes.store.save(c.copy(
                        port = port.value.trim(), norTendered = norAt,
                        allowedHours = allowed.value.toDoubleOrNull() ?: 0.0,
                        demurragePerDay = rate.value.toDoubleOrNull() ?: -1.0,
                        currency = currency.value.trim().uppercase().ifBlank { "USD" },
                    ))
                }.onSuccess { editing.value = null; note.value = null; Laytimes.changed() }
                    .onFailure { problem.value = it.message ?: "Check the NOR time (yyyy-MM-dd HH:mm)." }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancel") } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(port.value, { port.value = it }, label = { Text("Port") }, singleLine = true)
                OutlinedTextField(nor.value, { nor.value = it }, label = { Text("NOR tendered (yyyy-MM-dd HH:mm)") }, singleLine = true)
                OutlinedTextField(allowed.value, { allowed.value = it }, label = { Text("Laytime allowed (hours)") }, singleLine = true)
                OutlinedTextField(rate.value, { rate.value = it }, label = { Text("Demurrage per day") }, singleLine = true)
                OutlinedTextField(currency.value, { currency.value = it }, label = { Text("Currency") }, singleLine = true)
                problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium) }
            }
        },
    )
}
