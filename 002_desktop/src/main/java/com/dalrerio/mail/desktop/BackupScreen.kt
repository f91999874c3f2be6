package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import kotlin.collections.chunked
import kotlin.collections.fill
import kotlin.collections.joinToString
import kotlin.collections.listOf
import kotlin.collections.mapOf
import kotlin.collections.plus
import kotlin.collections.toSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BackupScreen() {
    var points by remember { mutableStateOf(Backups.points()) }
    var pending by remember { mutableStateOf(Backups.hasPending) }
    var confirm by remember { mutableStateOf<Backups.PointFile?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var passphrase by remember { mutableStateOf("") }
    var passphrase2 by remember { mutableStateOf("") }
    var importFile by remember { mutableStateOf<File?>(null) }
    // The staged parts are read only when a restore is pending.
    var parts by remember { mutableStateOf(if (Backups.hasPending) Backups.stagedParts() else emptyList()) }
    // All staged mailboxes start ticked.
    var keep by remember { mutableStateOf(parts.map { it.first }.toSet()) }
    var drillFile by remember { mutableStateOf<File?>(null) }
    var drillPass by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val admin = LocalAdmin.current
    // Remembered so one formatter is reused across recompositions. It uses the default locale and
    // time zone.
    val fmt = remember { SimpleDateFormat("EEE d MMM yyyy HH:mm") }

    // Runs a backup task off the UI thread, shows its result and refreshes the lists
    fun act(block: () -> String) {
        // Set before launching, so the buttons are disabled from the same frame.
        busy = true
        scope.launch {
            // Any exception from the task becomes the shown message. An exception with no message
            // leaves the message null, so nothing is shown.
            message = runCatching { withContext(Dispatchers.IO) { block() } }
                .getOrElse { it.message }
            // The lists are refreshed after every task, including failed ones. This runs back in
            // the composition's scope, not on the IO thread.
            points = Backups.points()
            pending = Backups.hasPending
            parts = if (pending) Backups.stagedParts() else emptyList()
            // Every staged mailbox is ticked again after a task, so earlier unticks are dropped.
            keep = parts.map { it.first }.toSet()
            busy = false
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Backups and restore points")
        Text(
            "Mailbox passwords and keys are never in a backup. " +
                "After restoring on another PC, enter the app passwords again.",
            style = MaterialTheme.typography.bodySmall
        )

        // A restore is waiting
        AnimatedVisibility(visible = pending) {
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Column(Modifier.padding(horizontal = 10.dp, vertical = 10.dp)) {
                    Text("A restore is waiting", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Sign in to finish bringing it back. The restore is checked first: " +
                            "if it fails, your previous data is put back untouched.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // What a restore would bring back, per mailbox
        AnimatedVisibility(visible = pending && parts.isNotEmpty()) {
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Column(Modifier.padding(horizontal = 10.dp, vertical = 10.dp)) {
                    Text("Which mailboxes to bring back", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Every mailbox keeps its own password and keys - they are never mixed " +
                            "between accounts. Tick the ones to restore; the rest stay dormant. " +
                            "Preferences and theme come along with the first one you choose.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    parts.forEach { (key, shard) ->
                        val label = Security.accountFromName(key.removeSuffix(".shard"))
                            ?.let { Security.accountLabel(it) } ?: key.removeSuffix(".shard")
                        val ids = shard.entries.count { it.value is Records.Identity }
                        val msgs = shard.entries.count { it.value is Records.Message }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = key in keep,
                                onCheckedChange = { on -> keep = if (on) keep + key else keep - key })
                            Column {
                                Text(label, fontWeight = FontWeight.Medium)
                                Text(
                                    "$ids identit${if (ids == 1) "y" else "ies"} and $msgs messages",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    // At least one mailbox must be ticked to save a choice.
                    Button(
                        enabled = keep.isNotEmpty(),
                        onClick = {
                            admin.run("Choose which mailboxes to restore") {
                                // A non-null result from keepShards is shown as the message and
                                // ends the action. Only a null result goes on to reload the staged
                                // parts.
                                Backups.keepShards(keep)?.let {
                                    message = it
                                    return@run
                                }
                                parts = Backups.stagedParts()
                                keep = parts.map { p -> p.first }.toSet()
                                message = "Mailbox choice saved. Sign in to finish bringing them back."
                            }
                        }
                    ) { Text("Use the selected mailboxes") }
                }
            }
        }

        message?.let {
            CueOn(it)
            Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(vertical = 6.dp))
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Restore points on this PC", style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f))
            Button(
                enabled = !busy,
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
        if (points.isEmpty()) Text("None yet.")
        points.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The point time is taken as epoch milliseconds.
                    Text(fmt.format(Date(p.point.at)), fontWeight = FontWeight.Medium)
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
                // Points are compared by equality, so at most one row shows the confirmation at a
                // time.
                if (confirm == p) {
                    Text("Go back to this point?", Modifier.padding(end = 8.dp))
                    OutlinedButton(onClick = { confirm = null }) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    Button(enabled = !busy, onClick = { admin.run("Restoring a restore point") {
                        // The confirmation is cleared before the task is queued, so the row goes
                        // back to its Restore button straight away.
                        confirm = null
                        act {
                            // A non-null result from restorePoint is shown in place of the success
                            // text.
                            Backups.restorePoint(p)?.let { return@act it }
                            "That point is now the current restore point."
                        }
                    } }) { Text("Yes, go back") }
                } else {
                    OutlinedButton(enabled = !busy, onClick = { confirm = p }) { Text("Restore") }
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
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(passphrase, { passphrase = it },
                label = { Text("Passphrase") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.weight(1f))
            // The repeat field is hidden while an import file is chosen, because only export needs
            // the passphrase typed twice.
            AnimatedVisibility(importFile == null) {
                OutlinedTextField(passphrase2, { passphrase2 = it },
                    label = { Text("Type again") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                enabled = !busy && importFile == null,
                onClick = {
                    if (passphrase != passphrase2) { message = "The two passphrases do not match."; return@Button }
                    admin.run("Exporting a backup") {
                        // The passphrase is copied out and both fields are emptied before the task
                        // starts, so the text no longer sits in UI state while the export runs.
                        // The copy is blanked in the finally block, whether the export or the save
                        // succeeds or throws.
                        val p = passphrase.toCharArray(); passphrase = ""; passphrase2 = ""
                        act {
                            try {
                                val file = RecordsDesk.saveFile("Save the backup",
                                    "EagleMail-backup-${java.time.LocalDate.now()}.backup",
                                    Backups.exportBlob(p))
                                // A cancelled save dialog gives an empty message rather than null.
                                if (file != null) "Backup saved to $file." else ""
                            } finally { p.fill(' ') }
                        }
                    }
                }
            ) { Text("Save a backup") }

            OutlinedButton(
                enabled = !busy,
                onClick = {
                    admin.run("Bringing in a backup") {
                        // Only files with these two extensions are offered.
                        val p = RecordsDesk.openFile("Choose a backup to bring in",
                            listOf("backup", "eagle"))
                        importFile = p
                        message = if (p == null) null
                                  else "Type the backup's passphrase, then press Bring this backup in."
                    }
                }
            ) {
                Text(importFile?.name?.let { "Chosen: $it (change)" } ?: "Choose a backup to bring in")
            }
            importFile?.let {
                OutlinedButton(onClick = { importFile = null; message = null }) {
                    Text("Cancel")
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("Monthly restore drill", style = MaterialTheme.typography.titleMedium)
        // This is read again on every recomposition. A value of zero or less means no drill has
        // passed.
        val lastDrill = Backups.lastDrillAt()
        Text(
            "Checks that a backup really opens and its records are intact, in a scratch " +
                "folder. Nothing on this PC changes. " +
                (if (lastDrill > 0) "Last passed: ${fmt.format(Date(lastDrill))}." else "Never done yet."),
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                enabled = !busy,
                onClick = {
                    val p = FileDialog(null as Frame?, "Choose the backup to test", FileDialog.LOAD).apply {
                        isVisible = true
                    }
                    drillFile = if (p.file != null) File(p.directory, p.file) else null
                }
            ) { Text(drillFile?.name ?: "Pick a backup file") }
            OutlinedTextField(drillPass, { drillPass = it }, singleLine = true,
                label = { Text("Its passphrase") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.width(260.dp))
            Button(
                enabled = !busy && drillFile != null && drillPass.isNotEmpty(),
                onClick = {
                    val file = drillFile!!
                    val pw = drillPass.toCharArray()
                    act {
                        val r = Backups.drill(file, pw)
                        pw.fill(' ')
                        r
                    }
                    drillPass = ""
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
        OutlinedButton(enabled = !busy, onClick = { admin.run("Making new recovery codes and a recovery sheet") {
            // This runs on the UI thread, not through act, so busy is never set during it. Any
            // failure, including in renewRecovery, is shown as the message and skips the record
            // append.
            runCatching {
                // The codes are renewed before the sheet is saved. If the save dialog is
                // cancelled, the new codes are still in force, no message is shown, and the record
                // is still appended.
                val codes = Security.login.renewRecovery()
                // This format leaves out the weekday that the on-screen list shows.
                val at = SimpleDateFormat("d MMM yyyy HH:mm")
                val lines = buildList {
                    add("# Eagle Mail recovery sheet")
                    add("Made on ${at.format(Date())} for ${Security.accountName}")
                    // If the host name lookup fails, the sheet falls back to a fixed wording.
                    add("Computer: " + (runCatching { InetAddress.getLocalHost().hostName }
                        .getOrDefault("this PC")))
                    add("")
                    add("# Recovery codes for the app login")
                    add("Each works once, if the PIN is forgotten and the authenticator phone is lost.")
                    // Two codes go on each line, so ten codes print on five lines. An odd count
                    // leaves one code alone on the last line.
                    addAll(codes.chunked(2).map { it.joinToString("        ") })
                    add("")
                    add("# Backups")
                    add("Last backup saved: " +
                        (Backups.lastExportAt().takeIf { it > 0 }?.let { at.format(Date(it)) } ?: "none yet"))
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
                val saved = RecordsDesk.saveFile("Save the recovery sheet",
                    "EagleMail-recovery-sheet.pdf",
                    SimplePdf.render(lines,
                        "Eagle Mail recovery sheet · keep it safe"))
                if (saved != null)
                    message = "Recovery sheet saved to $saved. Print it, then delete the file."
                AppData.records.append("SEC", AppData.user,
                    mapOf("event" to "Recovery codes renewed and recovery sheet made"))
            }.onFailure { message = it.message }
        } }) { Text("Make new codes and a sheet to print") }
    }

}
