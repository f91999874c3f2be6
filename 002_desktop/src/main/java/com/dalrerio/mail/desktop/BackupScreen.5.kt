package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

// Helpers of the backup screen: the confirm, passphrase, file-choice and restore/backup
// actions, and a few small UI pieces. BackupScreen and runAction, which runs a task in the
// background and shows the text it returns, are declared elsewhere.

private fun confirmRestore(confirm: MutableState<Backups.PointFile?>, p: Backups.PointFile, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, points: MutableState<*>, pending: MutableState<*>, parts: MutableState<*>, keep: MutableState<*>) {
    // The confirmation is cleared before the restore starts.
    confirm.value = null
    runAction(scope, busy, message, points, pending, parts, keep) {
        Backups.stagePoint(p)
        "Restore ready. Press Restart now to finish."
    }
}
private fun selectPoint(p: Backups.PointFile, confirm: MutableState<Backups.PointFile?>) { confirm.value = p
}

private fun onPassphraseChange(passphrase: MutableState<String>, it: String) { passphrase.value = it
}

private fun onPassphrase2Change(passphrase2: MutableState<String>, it: String) { passphrase2.value = it
}

@Composable
private fun AnimatedVisibilityScope.passphrase2Field(passphrase2: MutableState<String>) {
    OutlinedTextField(
        value = passphrase2.value,
        onValueChange = { onPassphrase2Change(passphrase2, it) },
        modifier = Modifier.width(260.dp),
        label = { Text("Repeat the passphrase") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}

private fun saveBackup(d: FileDialog, name: String, pw: CharArray, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, points: MutableState<*>, pending: MutableState<*>, parts: MutableState<*>, keep: MutableState<*>, passphrase: MutableState<String>, passphrase2: MutableState<String>) {
    runAction(scope, busy, message, points, pending, parts, keep) {
        Backups.export(File(d.directory, name), pw, "Backup by " + AppData.user)
        // Overwrites this function's copy of the passphrase once the export has run.
        pw.fill(' ')
        "Backup saved to $name."
    }
    // These are cleared as soon as the task is handed to runAction, not when the export finishes.
    passphrase.value = ""
    passphrase2.value = ""
}
private fun saveBackupClick(admin: AdminGate, passphrase: MutableState<String>, message: MutableState<String?>, passphrase2: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, points: MutableState<*>, pending: MutableState<*>, parts: MutableState<*>, keep: MutableState<*>) {
    // The length is checked before the match, so a short passphrase gets the length message even
    // when both fields differ.
    if (passphrase.value.length < 12) {
        message.value = "The passphrase needs at least 12 characters."
    } else if (passphrase.value != passphrase2.value) {
        message.value = "The two passphrases are not the same."
    } else {
        val dialog = FileDialog(null as Frame?, "Save the backup", FileDialog.SAVE)
        // The stored folder is preset only if it can be written. Otherwise the dialog opens in its
        // own default folder.
        BackupPlace.folder.takeIf { BackupPlace.writable(it) }?.let { dialog.directory = it }
        // The yyyy-MM-dd stamp makes the default names sort by date.
        dialog.file = "EagleMail-backup-" + SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".eaglebak"
        // The modal dialog blocks here until closed. A cancel leaves file null, so nothing is
        // saved and the passphrase fields keep their text.
        dialog.isVisible = true
        // The passphrase is copied to a char array before the fields are cleared, so the task
        // still has it after the reset.
        dialog.file?.let { name ->
            val pw = passphrase.value.toCharArray()
            admin.run("Saving a backup file") {         saveBackup(dialog, name, pw, scope, busy, message, points, pending, parts, keep, passphrase, passphrase2)
            }
        }
    }
}
private fun restoreFromFile(f: File, pw: CharArray, scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>, points: MutableState<*>, pending: MutableState<*>, parts: MutableState<*>, keep: MutableState<*>, importFile: MutableState<File?>, passphrase: MutableState<String>) {
    runAction(scope, busy, message, points, pending, parts, keep) {
        Backups.stage(f.readBytes(), pw)
        pw.fill(' ')
        "Restore ready. Press Restart now to finish."
    }
    // Resetting the file sends the button back to the first step.
    importFile.value = null
    passphrase.value = ""
}
private fun restoreClick(admin: AdminGate, importFile: MutableState<File?>, message: MutableState<String?>, passphrase: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, points: MutableState<*>, pending: MutableState<*>, parts: MutableState<*>, keep: MutableState<*>) {
    // The first press picks a file and the second press restores it. A cancelled pick clears the
    // message and keeps this first step.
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

@Composable
private fun RowScope.restoreButtonLabel(importFile: MutableState<File?>) {
    Text(if (importFile.value == null) "Restore from a backup file" else "Restore from it")
}

@Composable
private fun RowScope.drillFileLabel(drillFile: MutableState<File?>) {
    Text(drillFile.value?.name ?: "Choose a backup")
}

private fun onDrillPassChange(drillPass: MutableState<String>, it: String) { drillPass.value = it
}
