/*
 * Lays out the home page as one scrolling column: the crash, setup and protection cards, a brief
 * card, and a row of four counts. The brief card and each count call go with the section they lead
 * to, while the crash card gets onCompose. The task and event lists are remembered against
 * Organiser.version, so they are built again only when that number changes. The intake and promise
 * counts are read again on every recomposition.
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
import java.time.LocalDate

/** Home: the setup, protection and crash cards, the brief and the day's figures, each leading to its section. */
@Composable
fun HomeScreen(go: (Section) -> Unit, onCompose: (Draft) -> Unit) {
    // The version is the key of both remember calls below: a new version drops the kept task and
    // event lists and builds them again.
    val v = Organiser.version
    // Only tasks not yet done are counted.
    val tasks = remember(v) { Organiser.tasks.all().filter { !it.done } }
    val events = remember(v) {
        // The window runs from midnight today to midnight after tomorrow, in the zone shipZone
        // gives, in epoch milliseconds. On a Monday it spans Monday 00:00 to Wednesday 00:00, so
        // it covers two calendar days.
        val z = Organiser.shipZone(); val d = LocalDate.now(z)
        Organiser.calendar.between(d.atStartOfDay(z).toInstant().toEpochMilli(), d.plusDays(2).atStartOfDay(z).toInstant().toEpochMilli())
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { PageTitle("Home") }
        item { CrashCard(onCompose) }
        item { SetupHelperCard(go) }
        item { ProtectionReportCard() }
        item {
            Card(Modifier.fillMaxWidth().clickable { go(Section.BRIEF) }) {
                Column(Modifier.padding(12.dp)) {
                    Text("Brief", style = MaterialTheme.typography.titleSmall)
                    // With no brief yet, the card invites the user to open it to make one. A long
                    // overview is cut at four lines.
                    Text(BriefDesk.brief?.overview ?: "No brief yet: open to make one.", maxLines = 4)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal weights split the row into four cards of the same width.
                Figure("${events.size}", "events today and tomorrow", Modifier.weight(1f)) { go(Section.CALENDAR) }
                Figure("${tasks.size}", "open tasks", Modifier.weight(1f)) { go(Section.TASKS) }
                // The intake and open-promise counts are not remembered, so they are read afresh
                // each time the row recomposes.
                Figure("${IntakeDesk.count()}", "waiting to add", Modifier.weight(1f)) { go(Section.INTAKE) }
                Figure("${Promises.list.count { !it.done }}", "promises open", Modifier.weight(1f)) { go(Section.FOLLOWUPS) }
            }
        }
    }
}

@Composable
private fun Figure(value: String, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The whole card is the click target, with the number in large type above its label.
    Card(modifier.clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(value, style = MaterialTheme.typography.headlineSmall)
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}
