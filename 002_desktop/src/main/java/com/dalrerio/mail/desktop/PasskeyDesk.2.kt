package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.awt.FileDialog
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

/**
 * Desktop card for installing a company mailbox passkey.
 *
 * Nothing is shown while [PasskeyDesk] is switched off.
 */
@Composable
fun PasskeyCard(onChanged: () -> Unit) {
    // Returning before any remember means all card state is dropped while switched off, so
    // switching back on starts from an empty card.
    if (!PasskeyDesk.on()) return
    val admin = LocalAdmin.current
    var showJoin by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf<PasskeyDesk.Step.ConfirmOffice?>(null) }
    var same by remember { mutableStateOf(false) }

    fun result(s: PasskeyDesk.Step) {
        // A Problem keeps the typed text and any pending confirmation, so the user can retry
        // without pasting again.
        when (s) {
            is PasskeyDesk.Step.Done -> {
                message = s.message
                // Success clears the text and the confirmation, which hides the trust prompt;
                // onChanged lets the caller refresh.
                text = ""
                confirm = null
                onChanged()
            }
            is PasskeyDesk.Step.Problem -> message = s.why
            is PasskeyDesk.Step.ConfirmOffice -> {
                confirm = s
                // A new confirmation always starts unticked, so a tick left from an earlier office
                // cannot enable the trust button.
                same = false
                message = null
            }
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Company mailbox by passkey", style = MaterialTheme.typography.titleMedium)
            Text(
                "Your Director can give this PC a company mailbox without telling you its " +
                    "password. Send them this PC's join code; they send back a passkey that " +
                    "works on this PC only.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            TextButton(onClick = { showJoin = !showJoin }) {
                Text(if (showJoin) "Hide the join code" else "Show this PC's join code")
            }
            if (showJoin) {
                // The remember sits inside the if, so the join code is built again each time it is
                // shown.
                val join = remember { PasskeyDesk.joinText() }
                SelectionContainer {
                    Text(join, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(onClick = {
                    Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(join), null)
                    message = "Join code copied. Paste it into a mail to your Director."
                }) { Text("Copy the join code") }
            }

            OutlinedTextField(
                value = text,
                onValueChange = { text = it; message = null },
                modifier = Modifier.fillMaxWidth().height(110.dp),
                label = { Text("Passkey text") },
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = {
                        admin.run("Installing a mailbox passkey") {
                            result(PasskeyDesk.install(text))
                        }
                    },
                    enabled = text.isNotBlank(),
                ) { Text("Install the passkey") }

                OutlinedButton(onClick = {
                    // Loads the passkey text from a file, capped at 64000 characters.
                    val dialog = FileDialog(null as java.awt.Frame?, "Open a passkey", FileDialog.LOAD)
                    dialog.isVisible = true
                    val chosen = dialog.file
                    if (chosen != null) {
                        val file = File(dialog.directory, chosen)
                        // An unreadable file becomes empty text, which disables the install button
                        // instead of installing nothing.
                        text = runCatching { file.readText().take(64000) }.getOrDefault("")
                    }
                }) { Text("Open a passkey file…") }
            }

            // The office is new to this PC: say which one and wait for the
            // owner to match it against the licence in their hand.
            confirm?.let { office ->
                val name = office.company.ifBlank { "this office" }
                Text("First passkey from $name. Office key code: ${office.keyCode}",
                    style = MaterialTheme.typography.labelLarge)
                Text(
                    "Compare it with the key code on your Director's office licence. " +
                    "From now on this PC takes passkeys from this office only.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = same, onCheckedChange = { same = it })
                    Text("The key code is the same")
                }
                Button(
                    onClick = {
                        admin.runFresh("Trusting an office key for passkeys") {
                            // The second argument is passed only from here, after the user has
                            // ticked that the key codes match.
                            result(PasskeyDesk.install(text, true))
                        }
                    },
                    enabled = same,
                ) { Text("Trust this office and install") }
            }

            message?.let {
                CueOn(it)
                Text(it, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
