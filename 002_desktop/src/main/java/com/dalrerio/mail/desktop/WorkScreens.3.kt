package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ref.Correspondence
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * With the default handler, which always returns false, sent mails always fall back to copying
 * their path.
 */
@Composable
fun RegisterScreen(
    onOpenMail: (account: String, folder: String) -> Boolean = { _, _ -> false }
) {
    var query by remember { mutableStateOf("") }
    var version by remember { mutableStateOf(0) }
    var openRef by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // The pattern is formatted in the default locale and time zone.
    val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
    // The list is rebuilt only when the query or version changes, so saving a note must bump
    // version or the new log line stays hidden.
    val refs = remember(query, version) {
        // Matching is case-insensitive on the trimmed query. A blank query keeps every reference.
        val q = query.trim().lowercase()
        Refs.register.references().filter { (ref, items) ->
            q.isEmpty() || ref.lowercase().contains(q) ||
                items.any { m ->
                    listOf(m.subject, m.counterpart, m.account, m.note)
                        .any { it.lowercase().contains(q) }
                }
        }
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PageTitle("Correspondence register", Modifier.weight(1f))
            // The count reflects the current filter, not the whole register.
            OutlinedButton(onClick = {
                message = "${refs.size} references ready to export"
            }) { Text("Export package…") }
        }
        Text(
            "Every mail sent or received with a reference ID. Entries cannot be " +
                "edited or deleted; closing a reference adds a note.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(value = query, onValueChange = { query = it },
            label = { Text("Search reference, subject, parties") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        message?.let { CueOn(it); Text(it, color = MaterialTheme.colorScheme.primary) }
        Spacer(Modifier.height(8.dp))
        if (refs.isEmpty()) {
            // An empty list with a blank query means the register itself is empty. Otherwise only
            // the filter excluded everything.
            Text(if (query.isBlank()) "Nothing yet. Send a mail with a " +
                "reference ID and it appears here." else "No match.")
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // The status of the last entry decides whether a reference shows as open or closed.
            // The subject of the first entry labels the row.
            refs.forEach { (ref, items) ->
                val closed = items.last().status == "closed"
                // Only one reference is expanded at a time, and clicking the open one collapses
                // it. Switching or collapsing discards any unsaved draft note, so it cannot end up
                // saved under another reference.
                val expand = remember(ref) { {
                    openRef = if (openRef == ref) null else ref; note = ""
                } }
                Column(Modifier.fillMaxWidth().clickable { expand() }
                    .padding(vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(ref, modifier = Modifier.width(220.dp),
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace)
                        Text(items.first().subject, modifier = Modifier.weight(1f),
                            maxLines = 1)
                        Text("${items.size} · ${if (closed) "closed" else "open"}",
                            color = if (closed) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium)
                    }
                }
                AnimatedVisibility(openRef == ref) {
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        items.forEach { m ->
                            Text(m.subject, modifier = Modifier.fillMaxWidth()
                                .padding(vertical = 4.dp),
                                style = MaterialTheme.typography.bodyMedium)
                            Text("${fmt.format(Date(m.time))} · ${m.direction} · " +
                                "${m.counterpart} · ${m.account}",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            if (!m.note.isNullOrBlank()) Text(m.note)
                            // Order matters. Received mails never reach onOpenMail. Sent mails try
                            // the handler first and fall back to copying the file path only when
                            // it returns false.
                            FilledTonalButton(onClick = {
                                message = when {
                                    m.direction != Direction.Out.name ->
                                        "Opening source mail archive coming in a later phase."
                                    onOpenMail(m.account, m.eml) -> "Opened the mail."
                                    else -> {
                                        ClipboardCopy.text(File(m.eml).path)
                                        "Copied the message path to the clipboard."
                                    }
                                }
                            }) {
                                Text(if (m.direction == Direction.Out.name)
                                    "Open as existing mail" else "Display received mail")
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                            OutlinedTextField(value = note, onValueChange = { note = it },
                                label = { Text("Note (e.g. closing remark)") },
                                modifier = Modifier.weight(1f))
                            // Tabs and line breaks become spaces so each note stays one line in
                            // the reference log. Clearing the draft and bumping version re-reads
                            // the register.
                            OutlinedButton(enabled = note.isNotBlank(),
                                modifier = Modifier.padding(start = 8.dp), onClick = {
                                val clean = note.replace(Regex("[\\r\\n\\t]"), " ")
                                Doc.appendLine(
                                    Refs.paths.referenceLog(ref),
                                    "${RefEngine.now()}  NOTE  $clean\n",
                                )
                                note = ""; version++
                            }) { Text("Save") }
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
