/*
 * Shows, on a client file's page, a card for reading noon reports out of the file's unread mail
 * and adding them one at a time. The mail list is fixed for each page object: it holds unseen
 * mails whose source key has no noon row on MarineDesk yet. Read starts a coroutine that passes
 * this list, the file entry and the working, note and batch states to marineOnFileLoad. Each Add
 * stores a row under its source key, which is the same key hasNoonFrom checks, so that mail is
 * left out when the list is next taken.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.NoonRow
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.launch

/** Where a noon row read from a file's mail came from: its message id, else account and uid. */
internal fun marineOnFileSrc(m: MessageSummary): String = m.messageId.ifBlank { "${m.accountId}:${m.uid}" }

/** Noon rows read from a vessel file's unread mail, each added to the noon reports by hand. */
@Composable
fun MarineOnFile(p: ClientFiles.Page) {
    // Taken once per page object, so a mail that is seen or added later stays in this list until p
    // changes.
    val unread = remember(p) {
        p.mail.map { it.first }.filter { !it.seen && !MarineDesk.hasNoonFrom(marineOnFileSrc(it)) }
    }
    // With no such mail the card is not shown at all.
    if (unread.isEmpty()) return
    val scope = rememberCoroutineScope()
    // Keyed by the entry id, so these reset when another file is shown but survive a new page
    // object for the same file.
    val working = remember(p.entry.id) { mutableStateOf(false) }
    val note = remember(p.entry.id) { mutableStateOf("") }
    val batch = remember(p.entry.id) { mutableStateOf<List<Pair<NoonRow, String>>>(emptyList()) }
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Noon reports in unread mail", fontWeight = FontWeight.Bold)
            // Disabled while working, so a second load cannot start; the note is cleared before
            // each read.
            OutlinedButton(enabled = !working.value, onClick = {
                working.value = true; note.value = ""
                scope.launch { marineOnFileLoad(unread, p.entry, working, note, batch) }
            }) { Text(if (working.value) "Reading…" else "Read ${Words.n(unread.size, "mail")}") }
            // Each batch item pairs a row with the source key of the mail it came from.
            batch.value.forEach { (row, src) ->
                Row {
                    Text(
                        listOf(row.date, row.position, row.speed, row.eta, row.robFuel).filter { it.isNotBlank() }.joinToString(" · "),
                        Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                    )
                    // Adding drops every batch row that has the same source, so one mail adds at
                    // most one row from this card.
                    TextButton(onClick = {
                        MarineDesk.addNoon(row, src)
                        batch.value = batch.value.filterNot { it.second == src }
                        note.value = "Added to the noon reports."
                    }) { Text("Add") }
                }
            }
            if (note.value.isNotEmpty()) Text(note.value, style = MaterialTheme.typography.labelSmall)
        }
    }
}
