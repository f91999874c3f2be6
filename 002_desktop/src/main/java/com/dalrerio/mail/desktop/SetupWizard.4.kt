package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** Opens an existing backup to bring it back. Mail passwords are not in a backup, so they are
 *  asked for again under Accounts. */
@Composable
private fun RestoreStep(onBack: () -> Unit) {
    val fileState = remember { mutableStateOf<File?>(null) }
    val passState = remember { mutableStateOf("") }
    val noteState = remember { mutableStateOf<String?>(null) }
    val stagedState = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(
            "Choose the backup file (.eaglebak) and type the passphrase it was saved with. Mail " +
                "passwords are not in a backup; you type them again under Accounts.",
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = {
                val d = FileDialog(null as Frame?, "Choose the backup", FileDialog.LOAD).apply {
                    isVisible = true
                }
                val f = d.file
                if (f != null) {
                    fileState.value = File(d.directory, f)
                    // A new file clears any earlier note so a stale error does not linger.
                    noteState.value = null
                }
            }) { Text("Choose file") }
            Spacer(Modifier.width(12.dp))
            val file = fileState.value
            Text(
                file?.name ?: "No file chosen",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = passState.value,
            onValueChange = { passState.value = it; noteState.value = null },
            label = { Text("Backup passphrase") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
        )
        noteState.value?.let {
            CueOn(it)
            Text(
                it,
                color = if (stagedState.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Once a restore is staged, Back is disabled so the only way on is Finish.
            OutlinedButton(onClick = onBack, enabled = !stagedState.value) {
                Text("Back")
            }
            Spacer(Modifier.width(12.dp))
            if (!stagedState.value) {
                Button(onClick = {
                    val file = fileState.value
                    val pass = passState.value.trim()
                    when {
                        file == null -> noteState.value = "Choose a backup file first."
                        pass.isEmpty() -> {
                            noteState.value = "Enter the backup passphrase."
                            focus.requestFocus()
                        }
                        else -> TaskRunner.withBusy({ noteState.value = it }, {
                            stageRestore(file, pass)
                            "Backup prepared. Click Finish to close Eagle Mail, then open it " +
                                "again to bring over your mail, settings and appearance, asking " +
                                "for each mail password again."
                        }) {
                            noteState.value = it
                            // Only the success text returned above starts with "Backup prepared",
                            // so this prefix check is what swaps Restore for Finish; rewording
                            // that text without changing this check leaves Restore showing.
                            if (it.startsWith("Backup prepared")) stagedState.value = true
                        }
                    }
                }) { Text("Restore") }
            } else {
                // Staging only prepares the restore; the message tells the user it is applied when
                // Eagle Mail next opens, so Finish exits here.
                Button(onClick = { Robot.exit() }) { Text("Finish") }
            }
        }
    }
}
