/*
 * Builds the desktop client-files feature: the Files object wires two sealed on-disk stores
 * (client files and message digests), decides which messages are our own, and gathers local and
 * ship-network mail with its text to derive pages, links and suggestions from ClientFiles.
 * FilesScreen lists the entries grouped by kind and shows the open file's page, a message reader,
 * or the fleet timeline, with dialogs for editing entries and adding suggested clients. FilesBand
 * shows, for one message, the files it is linked to, with take-out, undo and add. The shown edits
 * write through Files.store and then call Files.changed(), which bumps Files.version. Composables
 * use that version as a remember key, so pages, entries and links are recomputed after each edit.
 * FilesJump carries a request to open a file from another tab to FilesScreen through a counter.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.EtaWatch
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.organise.FileExport
import com.dalrerio.mail.core.organise.FileLink
import com.dalrerio.mail.core.organise.MailDigests
import com.dalrerio.mail.core.organise.MailIndex
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.security.OrgDomain
import com.dalrerio.mail.core.text.Words
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The CRM's view over the mail on this machine plus the ship network
 * messages copied down. Both stores are sealed with this machine's
 * cipher.
 */
object Files {

    /**
     * Bumped by [changed], so anything that depends on the store can
     * re-read it when it moves.
     */
    var version by mutableStateOf(0)
        private set

    /** Whether the plan allows client files; false when it can't be checked. */
    fun on() = runCatching {
        // Any exception, from reading the tier or profile or from the gate itself, is caught and
        // turned into false. FilesBand then draws nothing.
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.CLIENT_FILES)
    }.getOrDefault(false)

    /** Whether the profile is a marine one; false when it can't be read. */
    fun shipping() = runCatching { AppData.profile.marine }.getOrDefault(false)

    /**
     * Organisation domains of our own accounts, handed to the store so
     * our own side is never read as a client's.
     */
    fun ownDomains(): Set<String> = Accounts.all().map { OrgDomain.of(it.email) }.toSet()

    /**
     * Built on first access. The own domains are assigned here, once, when the store is created.
     */
    val store: ClientFiles by lazy {
        val file = File(AppData.dir, "client-files.bin")
        // The store deals only in plain bytes. Opening and sealing with the machine cipher happen
        // in these two callbacks.
        ClientFiles(
            load = {
                if (file.exists()) runCatching {
                    // A file that cannot be opened reads as null, the same as no file, so the
                    // store starts empty; a copy of it is kept beside it first.
                    AppData.cipher.openFile(file.readBytes())
                }.onFailure {
                    // The unreadable file is copied aside, replacing any earlier copy, before the
                    // load reports null. A failing copy is caught so the null fallback still
                    // happens.
                    runCatching { file.copyTo(File(file.path + ".unreadable"), overwrite = true) }
                }.getOrNull() else null
            },
            save = { bytes ->
                runCatching {
                    // The sealed bytes go to a .tmp file first, so the existing file stays whole
                    // until the new one is completely written.
                    val tmp = File(file.path + ".tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    // File.renameTo is platform dependent and can refuse to replace an existing
                    // target. In that case the old file is deleted and the rename is tried again.
                    // Errors are swallowed and the callback returns Unit.
                    if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
                }
                Unit
            },
        ).apply { own = ownDomains() }
    }

    /**
     * A message is ours when it sits in a Sent folder or was sent from
     * one of our own accounts or the organisation's role addresses.
     * Read on the sender address, never a display name.
     */
    fun isOurs(m: MessageSummary): Boolean {
        // Matched case-insensitively anywhere in the folder name, so "Sent Items" and "INBOX/Sent"
        // both count, whoever the sender is.
        if (m.folder.contains("Sent", ignoreCase = true)) return true
        // Lowercased so the comparison with the lowercased set in mine ignores case.
        val from = m.fromAddress.lowercase()
        return from in mine
    }

    /**
     * A getter, not a stored set, so it is rebuilt from the accounts and role addresses on every
     * isOurs call and follows account changes.
     */
    private val mine: Set<String>
        get() = Accounts.all().map { it.email.lowercase() }.toSet() +
            Org.roleAddresses().map { it.lowercase() }

    /** Everything on this machine, as the organiser keys it, with its text. */
    fun everything(): List<Pair<MessageSummary, String>> =
        digests.withText(Organiser.index.everything(), ::keyOf) + netMail()

    /** Client pages built from everything on this machine; empty on failure. */
    fun pages() = runCatching {
        // The store receives every message with its text, the organiser's key, the index's
        // conversation key, and isOurs to tell our side from the client's.
        store.pages(everything(), Files::keyOf, { Organiser.index.conversationKey(it) }, ::isOurs)
    }.getOrDefault(emptyMap())

    /**
     * The file links of one message, taking in those already found in
     * the rest of its thread; empty on failure.
     */
    fun linksOf(m: MessageSummary, text: String): List<FileLink> {
        // Any failure in the thread lookup or the store yields an empty list, so the band shows no
        // links rather than throwing.
        return runCatching {
            // The message itself is dropped from its thread by comparing organiser keys, so only
            // the other messages are scanned for links.
            val conv = Organiser.index.thread(m)
                .filter { Files.keyOf(it) != Files.keyOf(m) }
            // Each other thread message is run through store.linksOf with its own text from
            // textOf. The entry ids found are collected into a set, so duplicates collapse.
            val thread = conv
                .flatMap { store.linksOf(it, Files.keyOf(it), textOf(it)).map { f -> f.entryId } }
                .toSet()
            // The thread's entry ids are passed as the fourth argument, so the store can take in
            // files already linked elsewhere in the conversation.
            store.linksOf(m, Files.keyOf(m), text, thread)
        }.getOrDefault(emptyList())
    }

    /** Clients and ships the mail points to that have no file yet; empty on failure. */
    fun suggest(): List<FileEntry> = runCatching { store.suggest(everything(), ::isOurs) }.getOrDefault(emptyList())

    /** Files a suggested entry and says so. */
    fun create(f: FileEntry): String {
        // The store returns the saved entry, and its name is used for the confirmation. changed()
        // follows so every screen keyed on version re-reads.
        val saved = store.save(f)
        changed()
        return "Added ${saved.name}."
    }

    /**
     * version is Compose snapshot state, so this increment recomposes every composable that read
     * it. Only Files can set it.
     */
    fun changed() { version++ }

    /** Sealed digests of message text, kept beside the index. */
    val digests: MailDigests by lazy {
        // Same seal-on-save and open-on-load scheme as the client-files store. Here an unreadable
        // file is not copied aside; it just loads as null.
        val f = File(AppData.dir, "mail-digests.bin")
        MailDigests(
            load = {
                if (f.exists()) runCatching { AppData.cipher.openFile(f.readBytes()) }.getOrNull() else null
            },
            save = { bytes ->
                runCatching {
                    val tmp = File(f.path + ".tmp")
                    tmp.writeBytes(AppData.cipher.sealFile(bytes))
                    // Write to .tmp, then rename. If the rename is refused, the old file is
                    // deleted and the rename is tried again.
                    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                }
                Unit
            },
        )
    }

    /** The key the organiser files a message under. */
    fun keyOf(m: MessageSummary): String = MailIndex.keyOf(m)

    /** Incoming, not deleted ship network messages with their digests. */
    private fun netMail(): List<Pair<MessageSummary, String>> {
        // Reads the current snapshot of Net.messages. Any failure gives an empty list, so
        // everything() still returns the local mail.
        return runCatching {
            // Only incoming messages outside the "Deleted" folder are kept. Each is turned into a
            // summary with Net.address, and its digest is computed from subject and body on the
            // spot, not read from the digests store.
            Net.messages.value
                .filter { it.incoming && it.folder != "Deleted" }
                .map { netSummary(it, Net.address) to MailDigests.digest(it.mail.subject, it.mail.body) }
        }.getOrDefault(emptyList())
    }

    /** One message's words, whichever file holds them. */
    fun textOf(m: MessageSummary): String {
        // Ship-network summaries carry their network key in the folder as "net:" plus the key.
        // They are matched back that way, and an unknown key gives an empty string.
        if (m.accountId == "ship-network") {
            val n = Net.messages.value
                .firstOrNull { "net:${it.key}" == m.folder } ?: return ""
            // Recomputed from the stored subject and body on every call.
            return MailDigests.digest(n.mail.subject, n.mail.body)
        }
        // Local mail joins the index snippet with the kept digest on a new line. When no digest is
        // kept, only the snippet is returned.
        val index = Organiser.index.snippet(keyOf(m))
        val kept = digests.get(keyOf(m))
        return if (kept.isEmpty()) index else index + "\n" + kept
    }
}

/**
 * One shared formatter for list dates: the day without a leading zero, the short month name and a
 * four-digit year, in the default locale and time zone.
 */
private val DAY_FMT = SimpleDateFormat("d MMM yyyy")

/**
 * Two panes: the filtered, grouped file list on the left, and on the right the first that applies
 * of an open message, the timeline, the open file's page, or a prompt. The editor and suggestion
 * dialogs are drawn over both.
 */
@Composable
fun FilesScreen(registerOn: Boolean, onCompose: (Draft) -> Unit) {
    // Both versions are read here so this screen recomposes on either change. They also serve as
    // the keys for recomputing the pages.
    val v = Files.version
    val ver = Organiser.version
    // Each file's page, recomputed when the files or the organiser change.
    val pages = remember(v, ver) { Files.pages() }
    // The file whose page is open while the others stay in the list. Null shows the prompt to pick a file.
    var openId by remember { mutableStateOf<String?>(null) }
    // The MutableState object itself is kept, so changeNetMessage and onReadingDone can close the
    // reader by setting its value.
    val readingState = remember { mutableStateOf<MessageSummary?>(null) }
    var reading by readingState
    var editing by remember { mutableStateOf<FileEntry?>(null) }
    var filter by remember { mutableStateOf("") }
    // Null keeps the suggestion dialog closed. An empty list opens it with the "no clients" text.
    var suggestions by remember { mutableStateOf<List<FileEntry>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed only on Files.version. Organiser changes refresh the pages but not this list of
    // entries.
    val entries = remember(v) { Files.store.all() }
    // Shipping mode's extra view: the fleet timeline instead of one page.
    var timeline by remember { mutableStateOf(false) }
    // A jump asked from elsewhere lands here with the file to open.
    val asked = FilesJump.asked
    // Restarts on each new ask. take() hands over the id once, so recomposition does not reopen
    // it. An ask made before this screen was shown is still pending and is picked up on first
    // composition.
    LaunchedEffect(asked) {
        FilesJump.take()?.let { openId = it; reading = null; timeline = false }
    }

    // The list column has a fixed width of 320 dp; the page column takes the remaining weight.
    Row(Modifier.fillMaxWidth().fillMaxHeight()) {
        // The file list on the left.
        Column(
            Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(end = 12.dp),
        ) {
            // The heading and intro text mention ships only when the profile is marine.
            PageTitle(if (Files.shipping()) "Client and ship files" else "Client files")
            Text(
                "Mail is filed here by itself: by the client's domain, a project code, an order number" +
                    if (Files.shipping()) ", or a ship's IMO number, name or call sign." else ".",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank entry has a blank id. The editor treats that as new: its title reads
                // "New file" and no Remove button is offered.
                Button(onClick = { editing = FileEntry(name = "") }) { Text("New file") }
                // The suggestion search runs inside the click handler, on the UI thread, and the
                // dialog opens with whatever it returns.
                OutlinedButton(onClick = { suggestions = Files.suggest() }) { Text("Find clients in my mail") }
            }
            // Shipping mode adds the Timeline view.
            if (Files.shipping()) {
                // Toggling the timeline also closes any open message, so the right pane switches
                // at once.
                FilterChip(
                    selected = timeline,
                    onClick = { timeline = !timeline; reading = null },
                    label = { Text("Timeline") },
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // The filter is applied on every recomposition; typing does not re-read the store.
            OutlinedTextField(
                value = filter, onValueChange = { filter = it },
                singleLine = true, label = { Text("Filter by name, domain or reference") },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            )
            // The last status message stays on screen until another save, removal or add replaces
            // it.
            message?.let {
                CueOn(it)
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            // Tested on all entries, not the filtered ones, so a filter that matches nothing shows
            // an empty list without this hint.
            if (entries.isEmpty()) {
                Text("No files yet. Make one with New file, or let the app suggest them from your mail.",
                    style = MaterialTheme.typography.bodySmall)
            }
            // Grouped by kind, and vessels also by their group, each under a label.
            val shown = entries.filter {
                // A blank filter shows everything. Name and keys match case-insensitively as
                // substrings, and the IMO matches as a plain substring, so "123" finds IMO
                // 1234567.
                filter.isBlank() || it.name.contains(filter, ignoreCase = true) ||
                    it.keys.any { k -> k.contains(filter, ignoreCase = true) } || it.imo.contains(filter)
            }
            // Grouped on the pair (kind, group), with the group used only for vessels, so every
            // non-vessel entry of a kind lands in one group. Groups sort by kind order, then group
            // text: vessel groups "Tankers" and "Bulk" give Bulk first, and a blank group sorts
            // before both.
            for ((group, items) in shown.groupBy { it.kind to if (it.kind == FileEntry.Kind.VESSEL) it.group else "" }
                .entries.sortedWith(compareBy({ it.key.first.ordinal }, { it.key.second }))) {
                // The kind label gets an "s" added, and for vessels the group follows a middle
                // dot: a label "Vessel" with group "Bulk" reads "Vessels · Bulk".
                Text(
                    group.first.label + "s" + if (group.second.isNotBlank()) " · ${group.second}" else "",
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp),
                )
                for (e in items) {
                    // Null when pages() failed or has no page for this entry. FileCardBody then
                    // shows zero mail.
                    val p = pages[e.id]
                    val chosen = openId == e.id
                    // Selecting a card also closes any open message and leaves the timeline, so
                    // the chosen page shows at once.
                    Card(Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable {
                        openId = e.id; reading = null
                        timeline = false
                    }, colors = CardDefaults.cardColors(containerColor =
                        if (chosen) MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant)) {
                        FileCardBody(e, p)
                    }
                }
            }
        }
        // The open page fills the rest of the window.
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // r is a local copy of the delegated state, so the null check smart-casts for the
            // calls below.
            val r = reading
            // Null when no file is chosen, or when the chosen id has no page, for instance after a
            // removal or a failed pages() call.
            val page = openId?.let { pages[it] }
            if (r != null) {
                Column(Modifier) {
                    TextButton(onClick = { reading = null }) {
                        // The back label names wherever the reader will return: the timeline, the
                        // open file, or the plain prompt.
                        Text(if (timeline) "Back to the timeline" else if (page != null) "Back to the file" else "Back")
                    }
                    // Ship-network messages use NetReader. Its edits go through changeNetMessage,
                    // which closes the reader and bumps the files version.
                    if (r.accountId == "ship-network") {
                        NetReader(r, registerOn, onCompose) { t, d -> changeNetMessage(r, readingState, t, d) }
                    } else {
                        // The thread comes from the organiser index, falling back to the message
                        // alone when the index has none. The last callback switches the reader to
                        // another message of that thread.
                        Reader(r, registerOn, onCompose, { reading = null }, { onReadingDone(readingState, it) },
                            Organiser.index.thread(r).ifEmpty { listOf(r) }, { reading = it })
                    }
                }
            } else if (timeline) {
                // Picking a file from the timeline opens its page and leaves the timeline.
                FleetTimelinePane(pages, registerOn, { reading = it }) { openId = it; timeline = false }
            } else if (page != null) {
                // Edit opens the editor on the page's entry, so the dialog starts from the stored
                // values.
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

    // The dialog stays up while editing is non-null. Save, Cancel and Remove all set it back to
    // null.
    editing?.let { entry ->
        FileEditor(entry, Files.shipping(),
            onSave = { e ->
                // The editor has stored the entry; null means it was cancelled.
                editing = null
                if (e != null) {
                    // The saved entry's id is opened, so a new file shows its page straight away.
                    openId = e.id
                    Files.changed()
                    message = "Saved ${e.name}."
                }
            },
            onRemove = if (entry.id.isBlank()) null else {
                {
                    // Only reachable for stored entries: a blank id gives onRemove null, and the
                    // editor then offers no Remove button.
                    Files.store.delete(entry.id)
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
                    // An empty result opens the dialog with an explanation instead of a list.
                    if (found.isEmpty()) {
                        Text("No clients showed up. Person-to-person mail is left out on purpose, and so is " +
                            "anyone already filed here.", style = MaterialTheme.typography.bodySmall)
                        // The extra hint appears only while Organiser.running is false.
                        if (!Organiser.running) {
                            Text("The mail on this machine has not been read yet. Give it a moment to finish " +
                                "and search again.", style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary)
                        }
                    } else {
                        Text("Review each one before keeping it, then add is one button away again.",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The fixed height of 360 dp gives the list a bounded area, so it scrolls
                        // inside the dialog.
                        androidx.compose.foundation.lazy.LazyColumn(
                            modifier = Modifier.height(360.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Suggestions are not saved yet, so their id is blank: rows are keyed
                            // by kind and IMO or domain, which tell them apart.
                            items(found, key = { it.kind.name + it.imo + it.domains.joinToString() }) { f ->
                                Card(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(8.dp)) {
                                        Text(f.name, fontWeight = FontWeight.SemiBold)
                                        Text(f.group, style = MaterialTheme.typography.labelMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        Text(f.keys.joinToString(" · "),
                                            style = MaterialTheme.typography.labelSmall)
                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            // Adding saves the entry, bumps the version, shows the
                                            // confirmation and closes the dialog, so adding
                                            // another client starts a new search.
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

/**
 * The page shows a header with export and edit, a facts line, counts, a sanctions alias note, the
 * ETA, laytime and marine cards for vessels, the waiting card, and the mail list capped at 300
 * messages.
 */
@Composable
private fun FilePage(p: ClientFiles.Page, registerOn: Boolean, onRead: (MessageSummary) -> Unit,
                     onEdit: () -> Unit, onCompose: (Draft) -> Unit) {
    val f = p.entry
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Keyed on the file id, so the export result line clears when another file is opened.
        val exported = remember(f.id) { mutableStateOf<String?>(null) }
        // The click does nothing while Robot.quiet is true. Otherwise exportFile reports its
        // outcome text into exported.
        val onExport = remember(p, exported) {
            { if (!Robot.quiet) exportFile(p) { exported.value = it } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(f.name, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            OutlinedButton(onExport) { Text("Export to folder…") }
            OutlinedButton(onEdit) { Text("Edit file") }
        }
        exported.value?.let { CueOn(it); Text(it, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium) }
        // The non-blank facts are joined with " · ", for example "<kind label> · Bulk · IMO
        // 1234567 · call sign ABCD".
        Text(buildList {
            add(FileExport.kindLabel(f.kind, Files.shipping()))
            // The group is listed only for vessels, even if another kind carries one.
            if (f.group.isNotBlank()) if (f.kind == FileEntry.Kind.VESSEL) add(f.group)
            if (f.imo.isNotBlank()) add("IMO ${f.imo}")
            if (f.callSign.isNotBlank()) add("call sign ${f.callSign}")
            // Former names follow "ex", comma-separated.
            if (f.formerNames.isNotEmpty()) add("ex " + f.formerNames.joinToString(", "))
            if (f.domains.isNotEmpty()) add(f.domains.joinToString(", "))
            if (f.keys.isNotEmpty()) add(f.keys.joinToString(", "))
        }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        // Voyages are appended only when the page has any.
        Text("${Words.n(p.mail.size, "mail")} · ${p.files} with files" +
                (if (p.voyages.isNotEmpty()) " · voyages ${p.voyages.joinToString(", ")}" else ""),
            style = MaterialTheme.typography.labelMedium)
        // other names the vessel trail has seen under this IMO; a failing lookup shows none
        val aliasNames = remember(f.imo) {
            // A blank IMO skips the lookup. Otherwise the trail's names for that IMO are kept
            // without blanks, without the file's own name (ignoring case) and without duplicates.
            if (f.imo.isBlank()) emptyList() else runCatching {
                Sanctions.trail.of(f.imo).map { it.name }.filter { it.isNotBlank() && !it.equals(f.name, true) }.distinct()
            }.getOrDefault(emptyList())
        }
        // The warning appears only for vessel files with at least one other name.
        if (f.kind == FileEntry.Kind.VESSEL && aliasNames.isNotEmpty())
            Text("Sanctions vessel trail: IMO ${f.imo} also seen in mail as ${aliasNames.joinToString(", ")}. " +
                    "Check under Sanctions screening.", color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium)
        // a failing plan gate hides the card instead of throwing into the composable
        val showEta = f.kind == FileEntry.Kind.VESSEL && runCatching {
            PlanGate.allows(AppData.tier(), AppData.profile, Feature.COMMITMENTS)
        }.getOrDefault(false)
        // The ETA card needs the commitments feature; laytime shows for every vessel, and the
        // marine card only when the register is on.
        if (showEta) EtaCard(p, onCompose)
        if (f.kind == FileEntry.Kind.VESSEL) LaytimeCard(p, onCompose)
        if (f.kind == FileEntry.Kind.VESSEL && registerOn) MarineOnFile(p)
        // The waiting card appears only when the page has mail waiting on us.
        if (p.waiting.isNotEmpty()) Card(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
            waitingSection(p, onRead)
        }
        Spacer(Modifier.height(8.dp))
        Text("All mail", style = MaterialTheme.typography.titleSmall)
        HorizontalDivider()
        if (p.mail.isEmpty()) Text("No mail matches this file yet. Add its " +
                "domain, a project code or an order number with Edit file.",
            style = MaterialTheme.typography.bodySmall)
        // Only the first 300 messages are listed. Each row shows the link's why note.
        p.mail.take(300).forEach { (m, l) -> MailLine(m, l.why, onRead) }
    }
}

/**
 * Opens a native save dialog and blocks until it closes. Cancelling returns without calling done.
 * Otherwise the export's outcome, or an error text, goes to done.
 */
private fun exportFile(p: ClientFiles.Page, done: (String) -> Unit) {
  val zone = Organiser.shipZone()
  val now = System.currentTimeMillis()
  // A null parent Frame leaves the dialog unowned.
  val dlg = FileDialog(null as Frame?, "Export to spreadsheet", FileDialog.SAVE)
  // Pre-fills the name FileExport suggests for this entry, the current time and the ship zone.
  dlg.file = FileExport.fileName(p.entry, now, zone)
  dlg.isVisible = true
  // A null file means the user cancelled.
  val name = dlg.file ?: return
  // ".xlsx" is added unless the name already ends with it, ignoring case: "Report" becomes
  // "Report.xlsx", "Report.XLSX" stays as is.
  val target = File(dlg.directory, if (name.endsWith(".xlsx", true)) name else "$name.xlsx")
  done(
    runCatching {
      // The export takes the page, this entry's laytime records, the shipping and laytime
      // switches, the ours test, and the same time and zone used for the file name.
      val e =
        FileExport.export(
          p,
          Laytimes.store.of(p.entry.id),
          Files.shipping(),
          Laytimes.on(),
          Files::isOurs,
          now,
          zone,
        )
      // writeBytes replaces any existing file at the chosen path.
      target.writeBytes(e.bytes)
      // The summary names the file by its suggested name. That name is swapped for the full chosen
      // path.
      e.summary.replace(e.fileName, target.path)
    }
      .getOrElse { "Could not export: ${it.message ?: it.javaClass.simpleName}" },
  )
}

/**
 * ETAs are read from at most the first 200 messages of the page with their text. Without any,
 * nothing is drawn. Otherwise the latest ETAs and their changes show, with a draft offer for
 * people not yet told.
 */
@Composable
private fun EtaCard(p: ClientFiles.Page, onCompose: (Draft) -> Unit) {
  // One formatter per card: the day, the short month and the 24-hour time.
  val fmt = remember { SimpleDateFormat("d MMM HH:mm") }
  val mail = remember(p) { p.mail.map { it.first } }
  // A failure in reading ETAs gives an empty list, which ends the card here.
  val etas = remember(p) { runCatching { EtaWatch.etas(mail.take(200).map { it to Files.textOf(it) }, Organiser.shipZone()) }.getOrDefault(emptyList()) }
  if (etas.isEmpty()) return
  // No key, so the own-address set is built once while the card stays in composition. It holds the
  // same addresses as Files.mine.
  val own = remember { Accounts.all().map { it.email.lowercase() }.toSet() + Org.roleAddresses().map { it.lowercase() } }
  // Changes are worked out from the ETAs and the page's mail, using isOurs and our addresses to
  // see who has heard from us.
  val changes = remember(etas, mail) { EtaWatch.changes(etas, mail, Files::isOurs, own) }
  Card(
    Modifier.fillMaxWidth().padding(vertical = 8.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
  ) {
    etaContent(etas, changes, fmt, onCompose, p)
  }
}

// One mail-list row: subject, recipient or sender with an optional origin note,
// an attachment marker and the date.
@androidx.compose.runtime.Composable
private fun MailLine(m: com.dalrerio.mail.core.mail.MessageSummary, why: String?, onRead: (com.dalrerio.mail.core.mail.MessageSummary) -> Unit) {
  // The whole row is clickable and opens the message through onRead.
  Row(
    Modifier.fillMaxWidth().clickable { onRead(m) }.padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      // A blank subject shows as "(no subject)". Unseen mail is bold.
      Text(m.subject.ifBlank { "(no subject)" },
        fontWeight = if (m.seen) FontWeight.Normal else FontWeight.Bold,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
      Text((if (Files.isOurs(m)) "To ${m.recipients.firstOrNull() ?: ""}" else m.from) +
        if (why != null) "  ·  $why" else "",
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The paperclip appears only for messages with attachments.
    if (m.hasAttachments) Text("📎", Modifier.padding(horizontal = 4.dp))
    // Dated with the shared day format.
    Text(DAY_FMT.format(java.util.Date(m.date)),
      style = MaterialTheme.typography.labelSmall)
  }
}

@Composable
private fun ColumnScope.waitingSection(p: ClientFiles.Page, onRead: (MessageSummary) -> Unit) {
  Column(
      modifier = Modifier.padding(12.dp),
  ) {
    // The count covers the whole waiting list: 14 waiting shows "(14)" above ten rows.
    Text(
        text = "Waiting on us (${p.waiting.size})",
        fontWeight = FontWeight.Bold,
    )
    // Only the first ten waiting mails are listed.
    p.waiting.take(10).forEach { m ->
      MailLine(m, null, onRead)
    }
  }
}

@Composable
private fun ColumnScope.etaContent(
  etas: List<EtaWatch.Eta>,
  changes: List<EtaWatch.Change>,
  fmt: SimpleDateFormat,
  onCompose: (Draft) -> Unit,
  p: ClientFiles.Page,
) {
  Column(
      modifier = Modifier.padding(12.dp),
  ) {
    Text(
        text = "ETA watch",
        fontWeight = FontWeight.Bold,
    )
    // One line per ETA that EtaWatch.latest returns: the place, the ETA, when it was said, and who
    // said it.
    EtaWatch.latest(etas).forEach { e ->
      Text(
          text = "${e.place}: ${fmt.format(Date(e.at))} (said ${fmt.format(Date(e.said))} by ${e.from})",
          style = MaterialTheme.typography.bodySmall,
      )
    }
    // A positive shift gets a "+" prefix, a negative one already carries its "-", so 6 reads
    // "moved +6 h" and -3 reads "moved -3 h".
    changes.forEach { c ->
      Text(
          text = "ETA ${c.place} moved ${if (c.hours > 0L) "+" else ""}${c.hours} h, to " +
              "${fmt.format(Date(c.now))}." +
              if (c.notTold.isEmpty()) " Everyone in this file has heard from us since."
              else " Not told since: " + c.notTold.joinToString(", "),
          modifier = Modifier.padding(top = 4.dp),
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.bodySmall,
      )
      // Offer a notice draft to everyone who has not heard about the change yet.
      if (c.notTold.isNotEmpty()) {
        // The click lambda is remembered per change and page, so the draft text stays stable
        // across recompositions.
        OutlinedButton(
            onClick = remember(onCompose, c, p, fmt) {
              {
                // The draft goes to everyone not told, joined with ", ", and gives the new time
                // with the previous one in brackets.
                onCompose(
                    Draft(
                        null,
                        c.notTold.joinToString(", "),
                        "${p.entry.name}: revised ETA ${c.place}",
                        "Dear all,\n\nPlease note the revised ETA of ${p.entry.name} at ${c.place}: " +
                            "${fmt.format(Date(c.now))} (before ${fmt.format(Date(c.before))}).\n\nRegards",
                    )
                )
              }
            },
        ) {
          Text("Tell them")
        }
      }
    }
  }
}

/** Splits an editor field on commas, semicolons and newlines, dropping blank items. */
private fun editorList(s: String): List<String> =
    s.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

/** The body of a file's card: name and IMO, then mail count, waiting count and last activity. */
@Composable
private fun FileCardBody(e: FileEntry, p: ClientFiles.Page?) {
    // The card body is drawn in the file list for each entry, with or without a page.
    Column(Modifier.padding(10.dp)) {
        // The IMO follows the name only when it is set.
        Text(e.name + if (e.imo.isNotBlank()) "  IMO " + e.imo else "",
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Shown only when something is waiting: 3 gives " · 3 waiting on us", 0 gives nothing.
        val waiting = p?.waiting?.size?.takeIf { it > 0 }?.let { " \u00b7 $it waiting on us" } ?: ""
        // A lastActivity of zero or less shows no date.
        val last = p?.lastActivity?.takeIf { it > 0L }?.let { " \u00b7 last " + DAY_FMT.format(Date(it)) } ?: ""
        // A missing page counts as zero mail.
        Text(Words.n(p?.mail?.size ?: 0, "mail") + waiting + last,
            style = MaterialTheme.typography.labelSmall)
    }
}

/** Applies a change to a network message, then closes it and refreshes the files. */
private fun changeNetMessage(
    r: MessageSummary,
    reading: MutableState<MessageSummary?>,
    label: String,
    f: (Net.Kept) -> Net.Kept
) {
    // The network key is the folder without "net:". The change is logged under "Network message: "
    // and the label, and f rewrites the kept message.
    Net.change(listOf(r.folder.removePrefix("net:")), "Network message: " + label, f)
    // Closes the reader before the version bump, so the screen returns to the file or timeline.
    reading.value = null
    Files.changed()
}

/**
 * The string argument is not used. The reader closes and the files version bumps so the pages
 * re-read.
 */
private fun onReadingDone(reading: MutableState<MessageSummary?>, it: String) {
    reading.value = null
    Files.changed()
}

// The editor: type-specific fields change by kind.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FileEditor(e: FileEntry, ships: Boolean, onSave: (FileEntry?) -> Unit, onRemove: (() -> Unit)?) {
    // Every field is remembered with e as key, so opening a different entry resets them all.
    val kind = remember(e) { mutableStateOf(e.kind) }
    val name = remember(e) { mutableStateOf(e.name) }
    // Set by Save when the name is blank or the store refuses the entry.
    val problem = remember(e) { mutableStateOf<String?>(null) }
    // Vessel-only fields.
    val imo = remember(e) { mutableStateOf(e.imo) }
    // Former names are edited one per line. On save, editorList also splits on commas and
    // semicolons.
    val former = remember(e) { mutableStateOf(e.formerNames.joinToString("\n")) }
    val callSign = remember(e) { mutableStateOf(e.callSign) }
    val group = remember(e) { mutableStateOf(e.group) }

    // Multi-value fields are edited as one entry per line.
    val domains = remember(e) { mutableStateOf(e.domains.joinToString("\n")) }
    val keys = remember(e) { mutableStateOf(e.keys.joinToString("\n")) }
    // False until the first Remove click. See deleteConfirm.
    val sure = remember(e) { mutableStateOf(false) }

    // onDismissRequest does nothing, so clicking outside leaves the dialog open; Save, Remove and
    // Cancel act.
    AlertDialog(
        onDismissRequest = {},
        title = { fileEditorTitle(e) },
        confirmButton = {
            fileEditorSaveButton(e, onSave, name, problem, kind, domains, keys, imo, former, callSign, group)
        },
        dismissButton = { fileEditorActions(onRemove, onSave, sure) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Kind selection; the vessel kind is offered only when ships are enabled.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { KindChips(ships, kind) }

                // Name field, flagged while a problem is shown and the name is blank.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = nameChangeHandler(name),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    isError = problem.value != null && name.value.isBlank(),
                    singleLine = true,
                )
                // Vessel details, below the name.
                if (kind.value == FileEntry.Kind.VESSEL) {
                    // The handler keeps digits only, up to seven.
                    OutlinedTextField(
                        value = imo.value,
                        onValueChange = imoChangeHandler(imo),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("IMO number") },
                        singleLine = true,
                    )
                    // Free text; it is split and uppercased only on save.
                    OutlinedTextField(
                        value = former.value,
                        onValueChange = formerChangeHandler(former),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Former names") },
                    )
                    // The handler uppercases the call sign and cuts it to ten characters.
                    OutlinedTextField(
                        value = callSign.value,
                        onValueChange = callSignChangeHandler(callSign),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Call sign") },
                        singleLine = true,
                    )
                    // The handler cuts the group to 60 characters.
                    OutlinedTextField(
                        value = group.value,
                        onValueChange = groupChangeHandler(group),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Group") },
                        singleLine = true,
                    )
                }
                // The domains label depends on the selected kind.
                OutlinedTextField(
                    value = domains.value,
                    onValueChange = domainsChangeHandler(domains),
                    modifier = Modifier.fillMaxWidth(),
                    label = { DomainsLabel(kind) },
                )
                // Kept as typed; split into items on save.
                OutlinedTextField(
                    value = keys.value,
                    onValueChange = keysChangeHandler(keys),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Keys") },
                )
                // Shows the blank-name text or the store's error message.
                problem.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                }
            }
        },
    )
}

/**
 * Checks the name, then saves a copy of the entry with the edited fields. The saved entry goes to
 * onDone, and a store failure puts its message into problem.
 */
private fun fileEditorSave(
    e: com.dalrerio.mail.core.organise.FileEntry,
    name: MutableState<String>,
    problem: MutableState<String?>,
    kindState: MutableState<FileEntry.Kind>,
    domains: MutableState<String>,
    keys: MutableState<String>,
    imo: MutableState<String>,
    former: MutableState<String>,
    callSign: MutableState<String>,
    group: MutableState<String>,
    onDone: (com.dalrerio.mail.core.organise.FileEntry?) -> Unit,
) {
    // A name of only spaces counts as blank. The dialog stays open with the problem shown.
    if (name.value.isBlank()) {
        problem.value = "Give the file a name."
        return
    }
    // Vessel-only fields are cleared for every other kind of file.
    runCatching {
        // Lists are split by editorList: "a.com; b.com\n, c.com" becomes [a.com, b.com, c.com],
        // and blank items are dropped.
        Files.store.save(
            e.copy(
                name = name.value.trim(),
                kind = kindState.value,
                domains = editorList(domains.value),
                keys = editorList(keys.value),
                imo = if (kindState.value == FileEntry.Kind.VESSEL) imo.value else "",
                formerNames = if (kindState.value == FileEntry.Kind.VESSEL) {
                    // Former names are stored uppercase: "ocean star, Blue Bay" becomes OCEAN STAR
                    // and BLUE BAY.
                    editorList(former.value).map { it.uppercase() }
                } else emptyList(),
                callSign = if (kindState.value == FileEntry.Kind.VESSEL) {
                    // Already uppercased by its change handler.
                    callSign.value
                } else "",
                group = if (kindState.value == FileEntry.Kind.VESSEL) {
                    group.value
                } else "",
            ),
        )
    }.onSuccess { onDone(it) }
        .onFailure { problem.value = it.message }
}

@Composable
private fun fileEditorSaveButton(
    e: com.dalrerio.mail.core.organise.FileEntry,
    onDone: (com.dalrerio.mail.core.organise.FileEntry?) -> Unit,
    name: MutableState<String>,
    problem: MutableState<String?>,
    kindState: MutableState<FileEntry.Kind>,
    domains: MutableState<String>,
    keys: MutableState<String>,
    imo: MutableState<String>,
    former: MutableState<String>,
    callSign: MutableState<String>,
    group: MutableState<String>,
) {
    // Every edited field's state is passed through, so Save reads the values current at the click.
    Button(onClick = { fileEditorSave(e, name, problem, kindState, domains, keys, imo, former, callSign, group, onDone) }) {
        Text("Save")
    }
}

// The first click only asks for confirmation; the second one deletes.
private fun deleteConfirm(del: () -> Unit, sure: MutableState<Boolean>) {
    // The first click only flips sure to true, which changes the label. Only a click while sure is
    // true runs the delete.
    if (sure.value) del() else sure.value = true
}

@Composable
private fun deleteButtonLabel(sure: MutableState<Boolean>, scope: androidx.compose.foundation.layout.RowScope) {
    // The label follows sure, so the second click reads as a confirmation.
    Text(if (sure.value) "Remove: are you sure?" else "Remove file")
}

@Composable
private fun fileEditorActions(onDelete: (() -> Unit)?, onDone: (com.dalrerio.mail.core.organise.FileEntry?) -> Unit, sure: MutableState<Boolean>) {
    // Remove appears only when a delete action is given. Cancel reports null, which FilesScreen
    // treats as a cancel.
    Row(horizontalArrangement = Arrangement.Start) {
        if (onDelete != null) {
            TextButton(onClick = { deleteConfirm(onDelete, sure) }) { deleteButtonLabel(sure, this) }
        }
        TextButton(onClick = { onDone(null) }) { Text("Cancel") }
    }
}

@Composable
private fun fileEditorTitle(e: com.dalrerio.mail.core.organise.FileEntry) {
    // A blank id means the entry was never stored.
    Text(if (e.id.isBlank()) "New file" else "Edit ${e.name}")
}

private fun kindSelected(k: FileEntry.Kind, kindState: MutableState<FileEntry.Kind>) {
    // Sets the selected kind in the editor's state.
    kindState.value = k
}

@Composable
private fun kindLabel(k: FileEntry.Kind) {
    // Draws the kind's label as text.
    Text(k.label)
}

// Chip row for choosing a file kind; the vessel kind is offered only when ships are enabled.
@Composable
private fun FlowRowScope.KindChips(ships: Boolean, kind: MutableState<FileEntry.Kind>) {
    // Vessel is left out when ships is false. An entry already of vessel kind then has no selected
    // chip, and its vessel fields still show.
    FileEntry.Kind.entries
        .filter { ships || it != FileEntry.Kind.VESSEL }
        .forEach { k ->
            FilterChip(
                selected = kind.value == k,
                onClick = remember(k) { { kind.value = k } },
                label = { Text(k.label) },
            )
        }
}

/**
 * Names are cut to 80 characters as they are typed.
 */
private fun nameChangeHandler(name: MutableState<String>) =
    { it: String -> name.value = it.take(80) }

// Keeps only digits, at most seven of them.
private fun imoChangeHandler(imo: MutableState<String>) =
    { it: String -> imo.value = it.filter { c -> c.isDigit() }.take(7) }

/**
 * Kept as typed.
 */
private fun formerChangeHandler(former: MutableState<String>) =
    { it: String -> former.value = it }

/**
 * Uppercased as typed, at most ten characters.
 */
private fun callSignChangeHandler(callSign: MutableState<String>) =
    { it: String -> callSign.value = it.uppercase().take(10) }

/**
 * At most 60 characters.
 */
private fun groupChangeHandler(group: MutableState<String>) =
    { it: String -> group.value = it.take(60) }

/**
 * Kept as typed.
 */
private fun domainsChangeHandler(domains: MutableState<String>) =
    { it: String -> domains.value = it }

@Composable
private fun DomainsLabel(kind: MutableState<FileEntry.Kind>) {
    // Vessel files take the ship's addresses; other kinds take domains or addresses.
    Text(
        if (kind.value == FileEntry.Kind.VESSEL) "The ship's mail addresses"
        else "Mail domains or addresses (e.g. client.com)"
    )
}

/**
 * Kept as typed.
 */
private fun keysChangeHandler(keys: MutableState<String>) =
    { it: String -> keys.value = it }

/** One message's Files band: the files it is in, take-out with undo, and add to a file. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilesBand(m: MessageSummary, text: String) {
    // The band is hidden when the plan does not allow client files, or when the check fails.
    if (!Files.on()) return
    // Read so link changes made anywhere recompose the band.
    val v = Files.version
    // The message's words are noted in the digests off the UI thread; a change re-reads the links.
    LaunchedEffect(m.accountId, m.folder, m.uid, text.length) {
        // Blank text and ship-network messages are not noted. The note runs on the IO dispatcher,
        // and the version bumps only when it returns true. The effect is keyed on the text length,
        // not the text.
        if (text.isNotBlank() && m.accountId != "ship-network" &&
            withContext(Dispatchers.IO) { FilesBandNote(m, text)(this) }) Files.changed()
    }
    // Links are recomputed when the message, its text or the files version changes.
    val links = remember(m, text, v) { Files.linksOf(m, text) }
    val all = remember(v) { Files.store.all() }
    // The menu and undo state are keyed on the message, so both reset when another message opens.
    val menu = remember(m) { mutableStateOf(false) }
    val undo = remember(m) { mutableStateOf<FileEntry?>(null) }
    // The check comes after the remember calls, so they run in the same order each time. With no
    // entries at all, the band is hidden.
    if (all.isEmpty()) return
    FlowRow(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) { FilesBandContent(links, all, m, undo, menu) }
}

// The FlowRow band of linked file entries: each linked entry gets a chip that opens it and a
// button that takes it out of the message, an undo note follows a removal, and a menu lists
// the entries to add.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.FilesBandContent(
    links: List<FileLink>,
    all: List<FileEntry>,
    m: MessageSummary,
    undoState: MutableState<FileEntry?>,
    menuState: MutableState<Boolean>,
) {
    // The delegates let the handlers below write straight into the caller's state.
    var undo by undoState
    var menu by menuState

    Text(
        "Files:",
        modifier = Modifier.align(Alignment.CenterVertically),
        style = MaterialTheme.typography.labelMedium,
    )
    // Links to entries no longer in the store are skipped.
    links.forEach { l ->
        // A link whose entry is gone is skipped.
        all.firstOrNull { it.id == l.entryId }?.let { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The chip asks FilesScreen, through FilesJump, to open this entry.
                AssistChip(
                    onClick = { FilesJump.open(e.id) },
                    label = { Text(e.name) },
                )
                // The message's key is taken out of the entry, the version bumps, and the entry is
                // kept for undo.
                TextButton(
                    onClick = {
                        Files.store.removeFrom(Files.keyOf(m), e.id)
                        Files.changed()
                        undo = e
                    },
                    modifier = Modifier.semantics { contentDescription = "Take out of ${e.name}" },
                ) {
                    Text("×")
                }
            }
        }
    }
    // Only the latest removal can be undone. A second removal replaces the first in undo.
    undo?.let { e ->
        Text(
            "Taken out of " + e.name + ".",
            modifier = Modifier.align(Alignment.CenterVertically),
            style = MaterialTheme.typography.labelMedium,
        )
        // Undo adds the key back and clears the note.
        TextButton(onClick = {
            Files.store.addTo(Files.keyOf(m), e.id)
            Files.changed()
            undo = null
        }) {
            Text("Undo")
        }
    }
    Column {
        TextButton(onClick = { menu = true }) {
            // The label changes once the message has at least one link.
            Text(if (links.isEmpty()) "Add to a file" else "Add to another file")
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Lists only entries not already linked to this message.
            all.filter { entry -> links.none { it.entryId == entry.id } }.forEach { entry ->
                DropdownMenuItem(
                    text = { Text(entry.name) },
                    onClick = {
                        Files.store.addTo(Files.keyOf(m), entry.id)
                        Files.changed()
                        menu = false
                    },
                )
            }
        }
    }
}

/** Notes [text] in the digests under this message's key and subject. */
class FilesBandNote(
    private val m: MessageSummary,
    private val text: String,
) {
    /**
     * The scope is not used. The result is whatever digests.note returns for the message's key,
     * subject and text; FilesBand bumps the version when it is true.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        Files.digests.note(Files.keyOf(m), m.subject, text)
}

/** Bound reference to [Files.isOurs]. */
class FilesScreenIsOurs : (MessageSummary) -> Boolean {
    /**
     * Delegates each call to Files.isOurs.
     */
    override fun invoke(m: MessageSummary): Boolean = Files.isOurs(m)
}

/**
 * A request to open a file, made from another tab.
 *
 * A counter rather than a flag: the same file can be asked for again,
 * and each ask is taken exactly once.
 */
object FilesJump {
    /**
     * Snapshot state, so FilesScreen's LaunchedEffect keyed on it restarts after each ask. Only
     * open() changes it.
     */
    var asked by mutableStateOf(0)
        private set

    /**
     * Holds only the latest id. Two asks before a take yield only the second.
     */
    private var id: String? = null
    /**
     * The value of asked at the last take. Equal values mean nothing is pending.
     */
    private var seen = 0

    /** Asks for this file to be opened. */
    fun open(fileId: String) {
        // The id is set before the counter moves, so whoever sees the new count finds the id in
        // place.
        id = fileId
        asked += 1
    }

    /** What was asked for, once per ask — null when nothing is new. */
    fun take(): String? {
        // Nothing is pending, so the caller keeps what it has open.
        if (asked == seen) return null
        // Marks this ask as taken, so a repeat call returns null until open() is called again.
        seen = asked
        // The id of the latest ask, even when several came in since the last take.
        return id
    }
}
