package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Backup step of the setup wizard: the backup folder chooser, the passphrase
// and its confirmation, and the navigation buttons. Focus moves to the first
// field that needs attention.
@Composable
private fun BackupStep(
    values: MutableMap<String, String>,
    passphrase: String,
    onPassphrase: (String) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // This starts from the current passphrase, so coming back to this step with a passphrase
    // already set does not raise a mismatch.
    var again by remember { mutableStateOf(passphrase) }
    // Inline validation, one message per field.
    var shown by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val focus = remember { mapOf("passphrase" to FocusRequester(), "again" to FocusRequester()) }
    var focusOn by remember { mutableStateOf<String?>(null) }
    // This runs again only when focusOn changes to a different value.
    LaunchedEffect(focusOn) { focusOn?.let { focus[it]?.requestFocus() } }
    val place = values["backupPlace"].orEmpty()

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "A ship PC can fail at sea. Choose where backups go (a USB stick is best) and a " +
                "passphrase that seals them. Eagle Mail never stores the passphrase: write it " +
                "in the ship's or office's safe place. Without it, a backup can't be opened.",
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = {
                BackupPlace.choose("Choose the backup folder or USB stick")?.let {
                    values["backupPlace"] = it
                    // Only a chosen folder clears the place message. If the chooser returns null,
                    // the message stays.
                    shown = shown - "place"
                }
            }) { Text("Browse for a folder or USB drive…") }
            Spacer(Modifier.width(12.dp))
            Text(
                place.ifBlank { "Not chosen" },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        AnimatedVisibility(visible = shown.containsKey("place")) {
            shown["place"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = passphrase,
            onValueChange = {
                onPassphrase(it)
                shown = shown - "passphrase"
            },
            label = { Text("Backup passphrase") },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus.getValue("passphrase")),
            isError = shown.containsKey("passphrase"),
            supportingText = {
                shown["passphrase"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = again,
            onValueChange = {
                again = it
                shown = shown - "again"
            },
            label = { Text("Passphrase again") },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus.getValue("again")),
            isError = shown.containsKey("again"),
            supportingText = {
                shown["again"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        // The click handler is rebuilt only when passphrase, place or onNext change. It does not
        // need again as a key because again is read through its state holder at click time, so it
        // always sees the latest confirmation text.
        NavButtons(
            onBack,
            remember(passphrase, place, onNext) {
                {
                    val errors = buildMap {
                        if (place.isBlank()) put("place", "Choose where backups go.")
                        if (passphrase.isBlank()) put("passphrase", "Enter a passphrase.")
                        // Both blank counts as a match, so only the passphrase message shows. A
                        // blank passphrase with text typed in again shows both messages.
                        if (again != passphrase) put("again", "The passphrases don't match.")
                    }
                    // This replaces the whole map, so messages for fields that are now valid
                    // disappear.
                    shown = errors
                    // Only the two text fields have focus requesters, so a place error never takes
                    // focus. With errors for both fields, focus goes to passphrase first.
                    focusOn = listOf("passphrase", "again").firstOrNull { it in errors }
                    if (errors.isEmpty()) onNext()
                }
            },
        )
    }
}
