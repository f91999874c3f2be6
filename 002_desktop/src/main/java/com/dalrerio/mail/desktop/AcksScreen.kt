/*
 * The acknowledgements screen reads the register again whenever AckDesk.version changes, and a
 * failed read is kept so it can be reported. Requests are sorted newest first. The Open tab shows
 * those below 100% completion and the All tab shows every request, each row expanding into a
 * per-recipient matrix where one can accept by hand with a note. A request focused from elsewhere
 * starts expanded, and on the tab that shows it. The Rules tab lists the company rules and adds or
 * removes them through admin.run.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.ack.AckRegister
import com.dalrerio.mail.core.ack.AckRequest
import java.text.SimpleDateFormat
import java.util.Date

/** Acknowledgements asked for: who has confirmed, who is late, accept by hand, CSV, company rules. */
@Composable
fun AcksScreen() {
    // The version keys the read, so a change recorded in AckDesk makes the screen read the
    // register again. runCatching keeps a failure as a value instead of throwing.
    val v = AckDesk.version
    val loaded = remember(v) { runCatching { AckDesk.register.requests() } }
    // A failed read shows as an empty list here; the error text below comes from `loaded` itself.
    val all = remember(loaded) { loaded.getOrDefault(emptyList()).sortedByDescending { it.sentAt } }
    // A request asked for from elsewhere is opened, on the tab that holds it.
    val open = remember { mutableStateOf(AckDesk.focus) }
    // This is decided only once. A focused request that is already 100% complete would be missing
    // from the Open tab, so it opens on All.
    val tab = remember {
        mutableStateOf(
            if (all.any { it.id == open.value && AckDesk.register.completion(it) >= 100 }) AckTab.ALL
            else AckTab.OPEN
        )
    }
    // This pattern gives text such as "5 Mar 14:07", in the default locale and time zone.
    val fmt = remember { SimpleDateFormat("d MMM HH:mm") }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Acknowledgements")
        Text("Mail sent with an acknowledgement asked for, and who has confirmed it.", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            AckTab.entries.forEach { t -> FilterChip(tab.value == t, { tab.value = t }, label = { Text(t.label) }) }
        }
        when (tab.value) {
            AckTab.RULES -> AckRules()
            else -> {
                // The Open tab is whatever is below 100% completion. Any other tab except Rules
                // shows the full sorted list.
                val shown = if (tab.value == AckTab.OPEN) all.filter { r -> AckDesk.register.completion(r) < 100 } else all
                // The export covers exactly the rows shown on the current tab, and the button is
                // disabled when there are none.
                OutlinedButton(enabled = shown.isNotEmpty(), onClick = {
                    RecordsDesk.saveFile("Export acknowledgements", "acknowledgements.csv", AckDesk.csv(shown).toByteArray())
                }) { Text("Export CSV") }
                if (loaded.isFailure) Text("The acknowledgement register could not be read.", color = MaterialTheme.colorScheme.error)
                else if (shown.isEmpty()) Text(if (tab.value == AckTab.OPEN) "Nothing waiting for an acknowledgement." else "None asked for yet.")
                // Clicking an open row closes it, and clicking another moves the focus there, so
                // at most one row is expanded.
                shown.forEach { r -> AckRequestRow(r, open.value == r.id, fmt) { open.value = if (open.value == r.id) null else r.id } }
            }
        }
    }
}

@Composable
private fun AckRequestRow(r: AckRequest, expanded: Boolean, fmt: SimpleDateFormat, onClick: () -> Unit) {
    // Read on each composition, so lateness is judged against the time of the last redraw.
    val now = System.currentTimeMillis()
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Only the header opens and closes the row, so typing in a Note leaves it open.
        Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            Text(r.subject.ifBlank { "(no subject)" }, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1)
            // A request counts as late when its due time has passed and it is below 100%; it is
            // then drawn in the error colour.
            Text("${AckDesk.register.completion(r)}% · ${r.level.label} · due ${fmt.format(Date(r.due))}",
                style = MaterialTheme.typography.labelMedium,
                color = if (r.due < now && AckDesk.register.completion(r) < 100) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (expanded) {
            Text(r.ref, style = MaterialTheme.typography.labelSmall)
            AckDesk.register.matrix(r).forEach { row ->
                val note = remember(r.id, row.recipient.key) { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        row.recipient.address + " · " + row.state.name.lowercase() +
                            (row.response?.let { " · ${it.kind.label} ${fmt.format(Date(it.at))}" + if (it.comment.isBlank()) "" else " · ${it.comment}" } ?: "") +
                            (row.readReceiptAt?.let { " · read ${fmt.format(Date(it))}" } ?: ""),
                        Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                    )
                    // Manual acceptance, with its note, is offered only to recipients not yet in
                    // the ACKNOWLEDGED state.
                    if (row.state != AckRegister.State.ACKNOWLEDGED) {
                        OutlinedTextField(note.value, { note.value = it }, label = { Text("Note") }, singleLine = true, modifier = Modifier.width(180.dp))
                        TextButton(onClick = { AckDesk.accept(r, row.recipient.address, note.value) }) { Text("Accept") }
                    }
                }
            }
        }
        HorizontalDivider()
    }
}

/** The company's rules: subject words that ask for a level within so many days. */
@Composable
private fun AckRules() {
    val rules = AckDesk.rules
    val words = remember { mutableStateOf("") }
    val level = remember { mutableStateOf(AckLevel.READ_UNDERSTOOD) }
    val days = remember { mutableStateOf("3") }
    val safety = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf("") }
    val admin = LocalAdmin.current
    rules.forEach { rule ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${rule.words} → ${rule.level.label} within ${rule.days} d" + if (rule.safety) " · safety" else "",
                Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // Removing writes the list without that rule back through saveRules, after admin
            // confirmation.
            TextButton(onClick = { admin.run("Changing the acknowledgement rules") { AckDesk.saveRules(rules - rule) } }) { Text("Remove") }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    OutlinedTextField(words.value, { words.value = it; problem.value = "" }, label = { Text("Words in the subject (comma-separated)") },
        singleLine = true, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        AckLevel.entries.forEach { l -> FilterChip(level.value == l, { level.value = l }, label = { Text(l.label) }) }
        // Only digits are kept, at most three, so the days range from 0 to 999.
        OutlinedTextField(days.value, { days.value = it.filter(Char::isDigit).take(3) }, label = { Text("Days") },
            singleLine = true, modifier = Modifier.width(90.dp))
        Checkbox(safety.value, { safety.value = it })
        Text("Safety (the DPA is told when late)")
    }
    Button(onClick = {
        val d = days.value.toIntOrNull() ?: 0
        if (words.value.isBlank() || d <= 0) problem.value = "Give the words and a number of days."
        else admin.run("Changing the acknowledgement rules") {
            // The words are trimmed before saving. Only the words field is cleared afterwards; the
            // level, days and safety choices stay as they were for the next rule.
            AckDesk.saveRules(rules + AckDesk.Rule(words.value.trim(), level.value, d, safety.value))
            words.value = ""
        }
    }) { Text("Add rule") }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
}
