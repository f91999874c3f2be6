/*
 * Builds the desktop backup screen as one Compose function backed by remembered MutableState
 * values, which small private extension properties read and write under readable names. Backup
 * work (making a restore point, exporting, staging a restore, running a drill) goes through act.
 * It sets busy, runs the job on the IO dispatcher, shows the returned text or error as the
 * message, and then reloads the restore points, the pending flag and the staged parts from
 * Backups. Actions that change data are passed to admin.run with a description. Restoring happens
 * in two phases. A point or file is only staged here, and while a staged restore is pending, a
 * card with a restart button and a per-part selection appears.
 */
package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.backup.RestorePoints
import com.dalrerio.mail.core.records.SimplePdf
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.Pair
import kotlin.collections.chunked
import kotlin.collections.fill
import kotlin.collections.joinToString
import kotlin.collections.listOf
import kotlin.collections.mapOf
import kotlin.collections.plus
import kotlin.collections.toSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BackupScreen() {
    // The initial values are read from Backups once, on first composition. After that they change
    // only through act, the handlers below, or the restore card's Cancel.
    val points = remember { mutableStateOf(Backups.points()) }
    val pending = remember { mutableStateOf(Backups.hasPending) }
    val confirm = remember { mutableStateOf<Backups.PointFile?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val passphrase = remember { mutableStateOf("") }
    val passphraseAgain = remember { mutableStateOf("") }
    val importFile = remember { mutableStateOf<File?>(null) }
    // Staged parts are pairs of a part name and a group label. They are loaded only when a restore
    // is pending, so the list is empty otherwise.
    val parts = remember { mutableStateOf(if (Backups.hasPending) Backups.stagedParts() else emptyList()) }
    // All staged parts start ticked.
    val keep = remember { mutableStateOf(parts.value.map { it.first }.toSet()) }
    // The drill file and passphrase are kept apart from the export and import fields, so a drill
    // never disturbs a half-filled backup or restore.
    val drillFile = remember { mutableStateOf<File?>(null) }
    val drillPass = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The admin gate is read from the composition local here, because the click handlers below run
    // outside composition and cannot read it themselves.
    val admin = LocalAdmin.current
    // The date format is remembered so that one instance serves every row. It formats with the
    // default locale and time zone.
    val fmt = remember { SimpleDateFormat("EEE d MMM yyyy HH:mm") }

    // Runs a backup task off the UI thread, shows its result and refreshes the lists.
    fun act(work: () -> String) = act(scope, busy, message, points, pending, parts, keep, work)

    // The whole screen scrolls as one column. Nothing here is lazy, so every restore point row is
    // composed.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Backups and restore points")
        Text(
            "Mailbox passwords and keys are never in a backup. " +
                "After restoring on another PC, enter the app passwords again.",
            style = MaterialTheme.typography.bodySmall
        )

        // A restore is waiting for a restart
        AnimatedVisibility(visible = pending.pending) { restoreReadyCard(pending, parts) }

        // What a restore would bring back, by part
        AnimatedVisibility(visible = pending.pending && parts.parts.isNotEmpty()) { backupPartsSection(admin, parts, keep, message) }

        // The status line shows whenever the message is non-null. Every act call clears it first
        // and then fills it with the job's result or error text.
        message.message?.let {
            CueOn(it)
            Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(vertical = 6.dp))
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Restore points on this PC", style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f))
            // Making a point needs no passphrase. It runs through act and is tagged as a manual
            // point with the current user's name.
            Button(
                enabled = !busy.busy,
                onClick = {
                    act {
                        Backups.makePoint(RestorePoints.Kind.MANUAL, "Made by ${AppData.user}")
                        "Restore point made."
                    }
                }) { Text("Make one now") }
        }
        Text(
            "One a day, one before each app update, and any you make. Kept: 7 daily, " +
                "4 weekly, the last 3 before updates, and all of yours.",
            style = MaterialTheme.typography.bodySmall
        )
        // An empty list still shows the heading and this placeholder, so the section never
        // disappears.
        if (points.points.isEmpty()) Text("None yet.")
        points.points.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The point's time is read as epoch milliseconds and shown with the remembered
                    // format.
                    Text(fmt.format(Date(p.point.at)), fontWeight = FontWeight.Medium)
                    // This when is used as a value, so it must cover every kind. Adding a kind
                    // means adding a label here. The size is whole kilobytes by integer division:
                    // 1536 bytes shows as 1 KB, and anything under 1024 bytes shows as 0 KB.
                    Text(
                        "${when (p.point.kind) {
                            RestorePoints.Kind.DAILY -> "Daily"
                            RestorePoints.Kind.BEFORE_UPDATE -> "Before an update"
                            RestorePoints.Kind.BEFORE_CHANGE -> "Before a change"
                            RestorePoints.Kind.MANUAL -> "Made by hand"
                        }} · ${p.file.length() / 1024} KB",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The confirm state holds at most one point. Only the row equal to it shows the
                // prompt, and every other row keeps its Restore button.
                if (confirm.confirm == p) {
                    Text("Go back to this point?", Modifier.padding(end = 8.dp))
                    OutlinedButton(onClick = { confirm.confirm = null }) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    // The point is staged; it is put in place at the next start.
                    Button(enabled = !busy.busy, onClick = { admin.run("Restoring a restore point") {
                        // The confirm state is cleared before the job starts, so the row returns
                        // to its Restore button while act runs.
                        confirmRestore(confirm, p, scope, busy, message, points, pending, parts, keep)
                    } }) { Text("Yes, go back") }
                } else {
                    // Choosing a row moves the prompt to that row. Choosing a second row replaces
                    // the first one without asking.
                    OutlinedButton(enabled = !busy.busy, onClick = { selectPoint(p, confirm) }) { Text("Restore") }
                }
            }
            HorizontalDivider()
        }

        Spacer(Modifier.height(12.dp))
        Text("Backup to a USB stick or another folder", style = MaterialTheme.typography.titleMedium)
        Text(
            "Sealed with a passphrase you choose (at least 12 characters). Without it the " +
                "backup cannot be opened, by anyone.",
            style = MaterialTheme.typography.bodySmall
        )
        // Both passphrase fields sit side by side. The second one only makes sense for an export,
        // so it is hidden once an import file is chosen.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(passphrase.passphrase, { onPassphraseChange(passphrase, it) },
                label = { Text("Passphrase") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.weight(1f))
            AnimatedVisibility(importFile.importFile == null) { passphraseAgainField(passphraseAgain) }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Saving is disabled while an import file is chosen, because both actions share the
            // first passphrase field.
            Button(
                enabled = !busy.busy && importFile.importFile == null,
                onClick = { saveBackupClick(admin, passphrase, message, passphraseAgain, scope, busy, points, pending, parts, keep) },
            ) { Text("Save a backup") }
            // This button has two roles. With no file chosen it opens a file picker. With a file
            // chosen it starts the restore from that file. Its label follows the same state.
            OutlinedButton(
                enabled = !busy.busy,
                onClick = { restoreClick(admin, importFile, message, passphrase, scope, busy, points, pending, parts, keep) },
            ) { restoreButtonLabel(importFile) }
            // Cancel appears only in the second phase of an import. It drops the chosen file and
            // the prompt message but leaves the typed passphrase in place.
            importFile.importFile?.let {
                OutlinedButton(onClick = { importFile.importFile = null; message.message = null }) {
                    Text("Cancel")
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("Monthly restore drill", style = MaterialTheme.typography.titleMedium)
        // The last drill time is read on each recomposition rather than held in state. Zero counts
        // as never done.
        val lastDrill = Backups.lastDrillAt()
        Text(
            "Checks that a backup really opens and its records are intact, in a scratch " +
                "folder. Nothing on this PC changes. " +
                (if (lastDrill > 0) "Last passed: ${fmt.format(Date(lastDrill))}." else "Never done yet."),
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                enabled = !busy.busy,
                onClick = {
                    val p = FileDialog(null as Frame?, "Choose the backup to test", FileDialog.LOAD).apply {
                        isVisible = true
                    }
                    drillFile.drillFile = if (p.file != null) File(p.directory, p.file) else null
                }
            ) { drillFileLabel(drillFile) }
            // The drill passphrase stays in its own field and is cleared right after a drill is
            // started.
            OutlinedTextField(drillPass.drillPass, { onDrillPassChange(drillPass, it) }, singleLine = true,
                label = { Text("Its passphrase") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.width(260.dp))
            // The drill needs both a chosen file and a non-empty passphrase. The passphrase is
            // copied to a char array before the field is cleared. The array is blanked after the
            // drill returns, and the chosen file stays so the drill can be run again.
            Button(
                enabled = !busy.busy && drillFile.drillFile != null && drillPass.drillPass.isNotEmpty(),
                onClick = {
                    val file = drillFile.drillFile!!
                    val pw = drillPass.drillPass.toCharArray()
                    act {
                        // The drill's returned text becomes the status message. A thrown error is
                        // turned into text by act instead.
                        val r = Backups.drill(file, pw)
                        pw.fill(' ')
                        r
                    }
                    drillPass.drillPass = ""
                }
            ) { Text("Run the drill") }
        }

        Spacer(Modifier.height(12.dp))
        Text("Printable recovery sheet", style = MaterialTheme.typography.titleMedium)
        Text(
            "A one-page PDF with new recovery codes for the app login (the old ones stop " +
                "working), where your backups are kept, and the steps to restore on a new " +
                "PC. Print it and keep it in the safe. The backup passphrase is never printed: " +
                "write it in by hand.",
            style = MaterialTheme.typography.bodySmall
        )
        // The recovery sheet action is passed to admin.run with its description, like the other
        // changing actions.
        OutlinedButton(enabled = !busy.busy, onClick = { admin.run("Making new recovery codes and a recovery sheet") {
            // This runs on the UI thread, not through act, so busy is never set during it. Any
            // failure other than in saving the sheet, including in renewRecovery, is shown as the
            // message and skips the record append.
            runCatching {
                // The codes are renewed before the sheet is saved. If the save dialog is
                // cancelled or saving fails, the new codes are still in force, they are shown as
                // the message, and the record is still appended.
                val codes = Security.login.renewRecovery()
                // A second, shorter date format is made for the sheet on each click, without the
                // weekday.
                val at = SimpleDateFormat("d MMM yyyy HH:mm")
                // The sheet is a plain list of text lines passed to SimplePdf.render. Empty
                // strings give blank lines.
                val lines = buildList {
                    add("# Eagle Mail recovery sheet")
                    add("Made on ${at.format(Date())} for ${Security.accountName}")
                    // If the host name lookup throws, the sheet says "this PC" instead of failing
                    // the whole action.
                    add("Computer: " + (runCatching { InetAddress.getLocalHost().hostName }
                        .getOrDefault("this PC")))
                    add("")
                    add("# Recovery codes for the app login")
                    add("Each works once, if the PIN is forgotten and the authenticator phone is lost.")
                    // Codes are printed two to a line, joined by eight spaces. Ten codes give five
                    // lines, and an odd count leaves one code alone on the last line.
                    addAll(codes.chunked(2).map { it.joinToString("        ") })
                    add("")
                    add("# Backups")
                    // A last export time of zero or below prints "none yet".
                    add("Last backup saved: " +
                        (Backups.lastExportAt().takeIf { it > 0 }?.let { at.format(Date(it)) } ?: "none yet"))
                    // The records head is printed as the fingerprint, so a restored chain can
                    // later be compared with the paper.
                    add("Records fingerprint at printing: " + AppData.records.head)
                    add("Backup kept at: ______________________________________________")
                    add("Backup passphrase (write by hand, or say where it is kept): " +
                        "______________________________")
                    add("")
                    add("# To restore on a new PC")
                    add("1. Install Eagle Mail and choose Restore from a backup file on the first screen.")
                    add("2. Choose the backup and type its passphrase.")
                    add("3. Set a new PIN and link the authenticator app again.")
                    add("4. Enter each mailbox's app password again: passwords are never in a backup.")
                    add("5. Open Records: the chain status must say intact.")
                }
                // A failed save is turned into null, so it reaches the fallback message instead of
                // the outer onFailure.
                val saved = runCatching {
                    RecordsDesk.saveFile("Save the recovery sheet",
                        "EagleMail-recovery-sheet.pdf",
                        SimplePdf.render(lines,
                            "Eagle Mail recovery sheet · keep it safe"))
                }.getOrNull()
                // The fallback message lists every code, joined by two spaces. The new codes are
                // already in force at this point.
                message.message = if (saved != null)
                    "Recovery sheet saved to $saved. Print it, then delete the file."
                else
                    "The recovery sheet was not saved. Write down the new recovery codes now: " +
                        codes.joinToString("  ")
                // The event is appended to the records under the SEC type once the sheet step is
                // done, whether or not the file was saved.
                AppData.records.append("SEC", AppData.user,
                    mapOf("event" to "Recovery codes renewed and recovery sheet made"))
            }.onFailure { message.message = it.message }
        } }) { Text("Make new codes and a sheet to print") }
    }

}

// Helpers of the backup screen: small accessors that read and write the screen's observable
// state, plus the routine that runs a backup job off the main thread and then refreshes that state.

/** The restore points. */
private var MutableState<List<Backups.PointFile>>.points: List<Backups.PointFile>
    get() = value
    set(v) { value = v }

/** True while a staged restore is pending. */
private var MutableState<Boolean>.pending: Boolean
    get() = value
    set(v) { value = v }

/** The restore point awaiting the user's go-ahead, if any. */
private var MutableState<Backups.PointFile?>.confirm: Backups.PointFile?
    get() = value
    set(v) { value = v }

/** A small status line shown after an action. */
private var MutableState<String?>.message: String?
    get() = value
    set(v) { value = v }

/** True while a backup job is running off the main thread. */
private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(v) { value = v }

/** The backup passphrase. */
private var MutableState<String>.passphrase: String
    get() = value
    set(v) { value = v }

/** The second passphrase field. */
private var MutableState<String>.passphraseAgain: String
    get() = value
    set(v) { value = v }

/** The file the user chose to import. */
private var MutableState<File?>.importFile: File?
    get() = value
    set(v) { value = v }

/** The staged parts of a pending restore. */
private var MutableState<List<Pair<String, String>>>.parts: List<Pair<String, String>>
    get() = value
    set(v) { value = v }

/** The part names the user has chosen to keep. */
private var MutableState<Set<String>>.keep: Set<String>
    get() = value
    set(v) { value = v }

/** The exported file chosen for a test restore, if any. */
private var MutableState<File?>.drillFile: File?
    get() = value
    set(v) { value = v }

/** The passphrase entered for the test restore. */
private var MutableState<String>.drillPass: String
    get() = value
    set(v) { value = v }

/** Run a backup job off the main thread and report its result, then reload the restore points,
 *  the pending flag and the staged parts. */
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    points: MutableState<List<Backups.PointFile>>,
    pending: MutableState<Boolean>,
    parts: MutableState<List<Pair<String, String>>>,
    keep: MutableState<Set<String>>,
    work: () -> String,
) {
    // Busy is set and the old message cleared before the coroutine starts, so every busy-gated
    // button is disabled from the same click.
    busy.busy = true
    message.message = null
    scope.launch {
        // Only the job itself runs on the IO dispatcher; the state updates below run back in the
        // launching scope. A job that throws (a wrong passphrase, say) shows its error as the message.
        val result = withContext(Dispatchers.IO) { runCatching { work() }.getOrElse { errorText(it) } }
        // The job's text, or its error text, becomes the message. There is no separate error
        // state.
        message.message = result
        // The points, pending flag and staged parts are reloaded after every job, whatever it did,
        // because any job can add a point or stage a restore.
        points.points = Backups.points()
        pending.pending = Backups.hasPending
        busy.busy = false
        // Parts are reloaded only while a restore is pending. Otherwise they are reset to empty,
        // which hides the parts section.
        parts.parts = if (pending.pending) Backups.stagedParts() else emptyList()
        // Keep is reset to every staged part name after each job, so earlier unticking is dropped
        // and all parts start ticked again.
        keep.keep = parts.value.map { it.first }.toSet()
    }
}

/**
 * Shows the restore-pending text with the restart button and a Cancel. Cancel drops the staged
 * restore in Backups, then clears the pending flag and the parts, which hides the card and the
 * parts section. The click lambda is remembered so the same instance is reused across
 * recompositions.
 */
@Composable
private fun RowScope.restoreReadyMessage(
    pending: MutableState<Boolean>,
    parts: MutableState<List<Pair<String, String>>>,
) {
    Text(
        "A restore is ready. Restart Eagle Mail to finish it. " +
            "The data it replaces is kept in the \"previous\" folder.",
        modifier = Modifier.weight(1f),
    )
    // Restarting is what applies the staged restore. The button reports its own failure below
    // itself.
    RestartNowButton("Restarting to finish the restore")
    Spacer(Modifier.width(8.dp))
    OutlinedButton(onClick = remember {
        {
            // The staged restore is dropped in Backups first, and only then is the screen state
            // cleared to match.
            Backups.cancelPending()
            pending.value = false
            parts.value = emptyList()
        }
    }) { Text("Cancel") }
}

/* Shown while a restore waits for a restart to be applied. */
@Composable
private fun AnimatedVisibilityScope.restoreReadyCard(
    pending: MutableState<Boolean>,
    parts: MutableState<List<Pair<String, String>>>,
) {
    // The tertiary container colour sets the pending card apart from the rest of the screen.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            restoreReadyMessage(pending, parts)
        }
    }
}

/** Add or drop a whole group of names from the keep-selection. */
private fun setKeptNames(names: Set<String>, keep: MutableState<Set<String>>, on: Boolean) {
    // Adds or removes a whole group at once. With keep {a, c} and names {a, b}, turning on gives
    // {a, b, c} and turning off gives {c}.
    keep.value = if (on) keep.value + names else keep.value - names
}

@Composable
private fun backupPartsSection(
    admin: AdminGate,
    parts: MutableState<List<Pair<String, String>>>,
    keep: MutableState<Set<String>>,
    message: MutableState<String?>,
) {
    Column(Modifier.padding(bottom = 8.dp)) {
        Text(
            "What this restore brings back. Untick anything you want to keep as it is on this PC.",
            style = MaterialTheme.typography.bodySmall,
        )
        // One checkbox per group label; it is ticked only while every part in the group is kept.
        parts.value.groupBy { it.second }.forEach { (group, members) ->
            val names = members.map { it.first }.toSet()
            // Parts are grouped by their label, in order of first appearance. With parts (a,
            // Mail), (b, Mail) and (c, Records), Mail covers {a, b} and is ticked only while both
            // are kept.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Ticking adds every name of the group, and unticking removes every one, so parts
                // within a group are never split.
                Checkbox(
                    checked = keep.value.containsAll(names),
                    onCheckedChange = { on -> keep.value = if (on) keep.value + names else keep.value - names },
                )
                // Groups whose label starts with "Records" get a note, because their parts are
                // ticked and unticked together.
                Text(
                    group +
                        if (group.startsWith("Records")) " (restored whole, so the chain is never mixed)"
                        else "",
                )
            }
        }
        // The selection is applied to the staged restore, then the parts are reloaded from Backups
        // so the list shows what will now be restored. With three parts, keeping two enables the
        // button, while keeping all three or none disables it.
        Button(
            onClick = {
                admin.run("Restoring only some parts of a backup") {
                    Backups.keepOnly(keep.value)
                    parts.value = Backups.stagedParts()
                    message.value = "Only the ticked parts will be restored when Eagle Mail opens again."
                }
            },
            // Enabled only for a partial selection: something kept, but not everything.
            enabled = keep.value.isNotEmpty() && keep.value.size < parts.value.size,
        ) { Text("Restore only the ticked parts") }
    }
}

// Helpers of the backup screen: the confirm, passphrase, file-choice and restore/backup
// actions, and a few small UI pieces.

private fun confirmRestore(confirm: MutableState<Backups.PointFile?>, p: Backups.PointFile, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, points: MutableState<List<Backups.PointFile>>, pending: MutableState<Boolean>, parts: MutableState<List<Pair<String, String>>>, keep: MutableState<Set<String>>) {
    // The confirm state is cleared first, so the prompt closes even though the job runs
    // asynchronously.
    confirm.value = null
    act(scope, busy, message, points, pending, parts, keep) {
        // Staging runs on the IO dispatcher inside act. Any thrown error becomes the message
        // instead of this text.
        Backups.stagePoint(p)
        "Restore ready. Press Restart now to finish."
    }
}
/**
 * Puts this point in the confirm state, which turns its row into the yes-or-cancel prompt.
 */
private fun selectPoint(p: Backups.PointFile, confirm: MutableState<Backups.PointFile?>) { confirm.value = p
}

/**
 * Keeps the first passphrase field's state in step with each keystroke.
 */
private fun onPassphraseChange(passphrase: MutableState<String>, it: String) { passphrase.value = it
}

/**
 * Keeps the repeat field's state in step with each keystroke.
 */
private fun onPassphraseAgainChange(passphraseAgain: MutableState<String>, it: String) { passphraseAgain.value = it
}

/**
 * The repeat field appears only when no import file is chosen, because only an export checks that
 * two passphrases match.
 */
@Composable
private fun AnimatedVisibilityScope.passphraseAgainField(passphraseAgain: MutableState<String>) {
    OutlinedTextField(
        value = passphraseAgain.value,
        onValueChange = { onPassphraseAgainChange(passphraseAgain, it) },
        modifier = Modifier.width(260.dp),
        label = { Text("Repeat the passphrase") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}

/**
 * Runs the export through act into the folder the dialog chose, then clears both passphrase fields
 * right away, while the job may still be running. The job works from its own char array, which is
 * blanked after a successful export. The success message names only the file, not its folder.
 */
private fun saveBackup(d: FileDialog, name: String, pw: CharArray, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, points: MutableState<List<Backups.PointFile>>, pending: MutableState<Boolean>, parts: MutableState<List<Pair<String, String>>>, keep: MutableState<Set<String>>, passphrase: MutableState<String>, passphraseAgain: MutableState<String>) {
    act(scope, busy, message, points, pending, parts, keep) {
        Backups.export(File(d.directory, name), pw, "Backup by " + AppData.user)
        pw.fill(' ')
        "Backup saved to $name."
    }
    passphrase.value = ""
    passphraseAgain.value = ""
}
/**
 * Checks the passphrase before any dialog opens, with length first. A matching pair of 11
 * characters still gets the length message. The save dialog starts in the configured backup folder
 * only if that folder is writable, and it suggests a dated name. If the dialog is cancelled, file
 * is null, nothing runs and the passphrase is kept.
 */
private fun saveBackupClick(admin: AdminGate, passphrase: MutableState<String>, message: MutableState<String?>, passphraseAgain: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, points: MutableState<List<Backups.PointFile>>, pending: MutableState<Boolean>, parts: MutableState<List<Pair<String, String>>>, keep: MutableState<Set<String>>) {
    if (passphrase.value.length < 12) {
        message.value = "The passphrase needs at least 12 characters."
    } else if (passphrase.value != passphraseAgain.value) {
        message.value = "The two passphrases are not the same."
    } else {
        val dialog = FileDialog(null as Frame?, "Save the backup", FileDialog.SAVE)
        BackupPlace.folder.takeIf { BackupPlace.writable(it) }?.let { dialog.directory = it }
        dialog.file = "EagleMail-backup-" + SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".eaglebak"
        dialog.isVisible = true
        dialog.file?.let { name ->
            val pw = passphrase.value.toCharArray()
            admin.run("Saving a backup file") {         saveBackup(dialog, name, pw, scope, busy, message, points, pending, parts, keep, passphrase, passphraseAgain)
            }
        }
    }
}
/**
 * Reads the chosen file and stages it inside act, so both the read and the staging run on the IO
 * dispatcher and any error shows as the message. The chosen file and the passphrase are cleared at
 * once, whatever the outcome, so a wrong passphrase means choosing the file again.
 */
private fun restoreFromFile(f: File, pw: CharArray, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, points: MutableState<List<Backups.PointFile>>, pending: MutableState<Boolean>, parts: MutableState<List<Pair<String, String>>>, keep: MutableState<Set<String>>, importFile: MutableState<File?>, passphrase: MutableState<String>) {
    act(scope, busy, message, points, pending, parts, keep) {
        Backups.stage(f.readBytes(), pw)
        pw.fill(' ')
        "Restore ready. Press Restart now to finish."
    }
    importFile.value = null
    passphrase.value = ""
}
/**
 * The first click lets the user choose a file and asks for its passphrase. A cancelled dialog
 * leaves no file and no message. The second click copies the passphrase to a char array and passes
 * the restore to admin.run.
 */
private fun restoreClick(admin: AdminGate, importFile: MutableState<File?>, message: MutableState<String?>, passphrase: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, points: MutableState<List<Backups.PointFile>>, pending: MutableState<Boolean>, parts: MutableState<List<Pair<String, String>>>, keep: MutableState<Set<String>>) {
    if (importFile.value == null) {
        val dialog = FileDialog(null as Frame?, "Choose a backup", FileDialog.LOAD)
        dialog.isVisible = true
        importFile.value = dialog.file?.let { File(dialog.directory, it) }
        message.value = importFile.value?.let { "Enter the passphrase of ${it.name}, then press Restore from it." }
    } else {
        val f = importFile.value!!
        val pw = passphrase.value.toCharArray()
        admin.run("Restoring from a backup file") {
            restoreFromFile(f, pw, scope, busy, message, points, pending, parts, keep, importFile, passphrase)
        }
    }
}

/**
 * The label follows the same state as restoreClick, so it always names the step that the next
 * click will take.
 */
@Composable
private fun RowScope.restoreButtonLabel(importFile: MutableState<File?>) {
    Text(if (importFile.value == null) "Restore from a backup file" else "Restore from it")
}

/**
 * Shows the chosen file's name once one is picked, otherwise a prompt to choose.
 */
@Composable
private fun RowScope.drillFileLabel(drillFile: MutableState<File?>) {
    Text(drillFile.value?.name ?: "Choose a backup")
}

/**
 * Keeps the drill passphrase field's state in step with each keystroke.
 */
private fun onDrillPassChange(drillPass: MutableState<String>, it: String) { drillPass.value = it
}


/** Restarts Eagle Mail to finish [what]; an admin change. Where the program can't reopen itself,
 *  the reason is shown. */
@Composable
fun RestartNowButton(what: String) {
    // Each button keeps its own problem text, so a failed restart shows under the button that was
    // pressed.
    val admin = LocalAdmin.current
    var problem by remember { mutableStateOf<String?>(null) }
    // If the restart throws, its error text is kept as the problem. If it returns normally, the
    // problem is cleared to null.
    Button(onClick = { admin.run(what) { problem = runCatching { Updates.restart() }.exceptionOrNull()?.let { errorText(it) } } }) {
        Text("Restart now")
    }
    // The problem text shows in the error colour only while it is non-null.
    problem?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}
