package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.FileEntry
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Pattern gives the day without a leading zero, a short month name and a four-digit year, in the
 * default locale and time zone.
 */
private val DAY_FMT = SimpleDateFormat("d MMM yyyy")

@Composable
fun FilesScreen(registerOn: Boolean, onCompose: (Draft) -> Unit) {
    // Reading both versions here recomposes the screen when either changes; they key the cached
    // values below.
    val v = Files.version
    val ver = Organiser.version
    // Each file's page, recomputed when the files or the organiser change.
    val pages = remember(v, ver) { Files.pages() }
    // The file whose page is open while the others stay in the list. Null shows the prompt to pick a file.
    var openId by remember { mutableStateOf<String?>(null) }
    var reading by remember { mutableStateOf<MessageSummary?>(null) }
    var editing by remember { mutableStateOf<FileEntry?>(null) }
    var filter by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<FileEntry>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on the files version only, since the entry list comes from the store alone, while
    // pages also depend on the organiser.
    val entries = remember(v) { Files.store.all() }
    // Shipping mode's extra view: the fleet timeline instead of one page.
    var timeline by remember { mutableStateOf(false) }
    // A jump asked from elsewhere lands here with the file to open.
    val asked = FilesJump.asked
    // Runs again each time a new jump is asked. take() consumes the request, and the reader and
    // timeline are cleared so the file page is what shows.
    LaunchedEffect(asked) {
        FilesJump.take()?.let { openId = it; reading = null; timeline = false }
    }

    Row(Modifier.fillMaxWidth().fillMaxHeight()) {
        // The file list on the left.
        Column(
            Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(end = 12.dp),
        ) {
            PageTitle(if (Files.shipping()) "Client and ship files" else "Client files")
            Text(
                "Mail is filed here by itself: by the client's domain, a project code, an order number" +
                    if (Files.shipping()) ", or a ship's IMO number, name or call sign." else ".",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank id marks a new entry, so the editor offers no Remove for it.
                Button(onClick = { editing = FileEntry(name = "") }) { Text("New file") }
                OutlinedButton(onClick = { suggestions = Files.suggest() }) { Text("Find clients in my mail") }
            }
            // Shipping mode adds the Timeline view.
            if (Files.shipping()) {
                FilterChip(
                    selected = timeline,
                    onClick = { timeline = !timeline; reading = null },
                    label = { Text("Timeline") },
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            OutlinedTextField(
                value = filter, onValueChange = { filter = it },
                singleLine = true, label = { Text("Filter by name, domain or reference") },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            )
            message?.let {
                CueOn(it)
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            if (entries.isEmpty()) {
                Text("No files yet. Make one with New file, or let the app suggest them from your mail.",
                    style = MaterialTheme.typography.bodySmall)
            }
            // Grouped by kind, and vessels also by their group, each under a label.
            val shown = entries.filter {
                // A blank filter keeps every entry. Name and keys match ignoring case, while the
                // IMO number must contain the text exactly.
                filter.isBlank() || it.name.contains(filter, ignoreCase = true) ||
                    it.keys.any { k -> k.contains(filter, ignoreCase = true) } || it.imo.contains(filter)
            }
            // Only vessels are split by their group; other kinds use "" and so form one section
            // per kind. Sections sort by kind order, then group name, so "" comes first and "Bulk"
            // comes before "Tankers".
            for ((group, items) in shown.groupBy { it.kind to if (it.kind == FileEntry.Kind.VESSEL) it.group else "" }
                .entries.sortedWith(compareBy({ it.key.first.ordinal }, { it.key.second }))) {
                // The heading is the kind's label plus "s", followed by " · group" only when a
                // group is set.
                Text(
                    group.first.label + "s" + if (group.second.isNotBlank()) " · ${group.second}" else "",
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp),
                )
                for (e in items) {
                    // An entry without a computed page shows only its name, with no counts.
                    val p = pages[e.id]
                    val chosen = openId == e.id
                    Card(Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable {
                        openId = e.id; reading = null
                        timeline = false
                    }, colors = CardDefaults.cardColors(containerColor =
                        if (chosen) MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant)) {
                        Column(Modifier.padding(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The dot marks a file with unread mail and takes no space
                                // otherwise.
                                if (p != null && p.unread > 0) {
                                    Box(Modifier.size(7.dp).clip(CircleShape)
                                        .background(MaterialTheme.colorScheme.primary))
                                    Spacer(Modifier.width(6.dp))
                                }
                                Text(e.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyMedium)
                                if (p != null) Text("${p.await}", fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelLarge)
                            }
                            if (p != null) {
                                Text("${p.waiting} in", style = MaterialTheme.typography.labelSmall)
                                Text("${p.quoted} waiting on customer", style = MaterialTheme.typography.labelSmall)
                                // Replied appears only when non-zero; the other counts always
                                // appear, even at zero.
                                if (p.replied > 0) Text("${p.replied} replied", style = MaterialTheme.typography.labelSmall)
                                Text("${p.unread} unread", style = MaterialTheme.typography.labelSmall)
                                // lastAt is taken as epoch milliseconds; with no mail the line is
                                // left out.
                                p.lastAt?.let { Text("Latest, ${DAY_FMT.format(Date(it))}", style = MaterialTheme.typography.labelSmall) }
                            }
                        }
                    }
                }
            }
        }
        // The open page fills the rest of the window.
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // Copied to a local so the null check smart-casts; the delegated state cannot be
            // smart-cast.
            val r = reading
            val page = openId?.let { pages[it] }
            // Order of precedence: an open message, then the timeline, then the chosen file, then
            // the prompt.
            if (r != null) {
                Column(Modifier) {
                    TextButton(onClick = { reading = null }) {
                        Text(if (timeline) "Back to the timeline" else if (page != null) "Back to the file" else "Back")
                    }
                    // Messages from the ship-network account open in their own reader. Others get
                    // the full thread, or a list of just this message when the index finds no
                    // thread.
                    if (r.accountId == "ship-network") {
                        NetReader(r, registerOn, onCompose) { t, d -> netReaderSend(r, reading, t, d) }
                    } else {
                        Reader(r, registerOn, onCompose, { reading = null }, { readerLinkClick(it) },
                            Organiser.index.thread(r).ifEmpty { listOf(r) }, { reading = it })
                    }
                }
            } else if (timeline) {
                // Picking a file from the timeline opens its page and leaves the timeline.
                FleetTimelinePane(pages, registerOn, { reading = it }) { openId = it; timeline = false }
            } else if (page != null) {
                FilePage(page, registerOn, { reading = it },
                    { editing = page.entry }, onCompose)
            } else {
                Column(
                    Modifier.fillMaxWidth().padding(top = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Choose a file to see its mail.", style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }

    // The editor shows while an entry is set, and saving or removing clears it. Files.changed() is
    // called after the store write in both cases.
    editing?.let { entry ->
        FileEditor(entry, Files.shipping(),
            onSave = { e ->
                Files.store.save(e)
                editing = null; openId = e.id
                Files.changed()
                message = "Saved ${e.name}."
            },
            onRemove = if (entry.id.isBlank()) null else {
                {
                    Files.store.delete(entry.id)
                    // openId is cleared with the delete so the page no longer looks up a removed
                    // id.
                    editing = null; openId = null
                    Files.changed()
                    message = "Removed ${entry.name}. Its mail stays in the mailbox."
                }
            },
        )
    }

    // Clients suggested from the mail on this machine.
    suggestions?.let { found ->
        AlertDialog(
            onDismissRequest = { suggestions = null },
            title = { Text("Clients this mail points to") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (found.isEmpty()) {
                        Text("No clients showed up. Person-to-person mail is left out on purpose, and so is " +
                            "anyone already filed here.", style = MaterialTheme.typography.bodySmall)
                        // An empty result while the organiser is not running may only mean the
                        // mail is not indexed yet, so a retry is suggested.
                        if (!Organiser.running) {
                            Text("The mail on this machine has not been read yet. Give it a moment to finish " +
                                "and search again.", style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary)
                        }
                    } else {
                        Text("Review each one before keeping it, then add is one button away again.",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        androidx.compose.foundation.lazy.LazyColumn(
                            modifier = Modifier.height(360.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Rows are keyed by id so each card keeps its state as the list
                            // changes.
                            items(found, key = { it.id }) { f ->
                                Card(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(8.dp)) {
                                        Text(f.name, fontWeight = FontWeight.SemiBold)
                                        Text(f.group, style = MaterialTheme.typography.labelMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        Text(f.keys.joinToString(" · "),
                                            style = MaterialTheme.typography.labelSmall)
                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            // create() returns the text for the message line. The
                                            // dialog closes after one add, so adding another means
                                            // searching again.
                                            Button(onClick = { message = Files.create(f); suggestions = null }) {
                                                Text("Add this client")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { suggestions = null }) { Text("Close") } },
        )
    }
}
