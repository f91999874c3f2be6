/*
 * Shows one scrolling list of follow-ups drawn from four sources: sent-mail follow-ups found on
 * demand, laytime alerts, certificate follow-ups from the profile desk, and stored promises. The
 * mail list starts empty and fills only when the button runs scanSentMail, which is given the
 * list, note and scanning states to write. The button stays disabled while scanning is true.
 * Laytime alerts are read once when the screen opens, and certificates are read again whenever
 * ProfileDesk.version changes.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.FollowUp
import kotlinx.coroutines.launch

/** Follow-ups: replies owed and awaited in sent mail, dated promises, laytime alerts. */
@Composable
fun FollowUpsScreen() {
    val scope = rememberCoroutineScope()
    val mail = remember { mutableStateOf<List<FollowUp>>(emptyList()) }
    val note = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }
    // The time is taken at first composition, so these alerts do not refresh while the screen
    // stays open.
    val laytime = remember { Laytimes.alerts(System.currentTimeMillis()) }
    val certificates = remember(ProfileDesk.version) {
        // A failure gives an empty list rather than an error.
        runCatching { ProfileDesk.extras.followUps(System.currentTimeMillis(), shipName = ::certificateShipName) }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Follow-ups", "Mail you owe a reply to, mail still waiting for one, and what you promised.") {
            // The flag is set before the launch, and the button stays disabled until it becomes
            // false again.
            Button({ scanning.value = true; scope.launch { scanSentMail(mail, note, scanning) } }, enabled = !scanning.value) {
                Text(if (scanning.value) "Checking…" else "Check sent mail")
            }
        }
        if (note.value.isNotEmpty()) Text(note.value, style = MaterialTheme.typography.bodySmall)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(mail.value) { f ->
                Text((if (f.kind == FollowUp.Kind.YOU_OWE_REPLY) "You owe ${f.person} a reply" else "No answer yet from ${f.person}") +
                    " · ${f.days} day(s) · ${f.summary.subject}")
            }
            items(laytime) { a -> Text("${a.title} · ${a.person}", color = MaterialTheme.colorScheme.error) }
            items(certificates) { c ->
                Text(c.text + if (c.overdue) " · expired" else " · ${c.daysLeft} day(s) left",
                    color = if (c.overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            }
            item { Text("Promises", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp)) }
            // Promises are keyed by id, so ticking one keeps its row in place.
            items(Promises.list, key = { it.id }) { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(p.done, { Promises.setDone(p.id, it) })
                    Text("${p.what} · by ${p.byDay} · to ${p.to}", Modifier.weight(1f),
                        color = if (p.done) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface)
                }
            }
            // The current time decides which kept promises count as old.
            item { TextButton({ Promises.clearOld(System.currentTimeMillis()) }) { Text("Clear old kept promises") } }
        }
    }
}
