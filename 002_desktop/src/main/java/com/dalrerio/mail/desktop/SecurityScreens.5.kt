package com.dalrerio.mail.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RecoveryCodes(codes: List<String>, onDone: () -> Unit) {
    var saved by remember { mutableStateOf(false) }
    Column {
        // An empty list shows only a notice, with no codes to print or save.
        if (codes.isEmpty()) {
            Text("Your recovery codes were made earlier.")
        } else {
        Text("Recovery codes: each one works once if you lose your phone. Print them or save them somewhere safe, away from this PC.")
        Spacer(Modifier.height(8.dp))
        SelectionContainer {
            Text(
                codes.joinToString("\n"),
                modifier = Modifier.border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(6.dp))
                    .padding(10.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        // Keyed on codes so the same click handler is reused across recompositions and rebuilt
        // only when the list changes.
        val save = remember(codes) {
            {
                val dlg = java.awt.FileDialog(null as java.awt.Frame?, "Save the recovery codes", java.awt.FileDialog.SAVE)
                dlg.file = "EagleMail-recovery-codes.txt"
                // FileDialog is modal, so this call blocks until the user picks a file or cancels.
                dlg.isVisible = true
                // The file name is null when the dialog is cancelled, and then nothing is written.
                val f = dlg.file
                if (f != null) {
                    java.io.File(dlg.directory, f).writeText(
                        "Eagle Mail recovery codes for ${Security.accountName}\r\nEach code works once.\r\n\r\n" +
                            codes.joinToString("\r\n"),
                    )
                }
            }
        }
        OutlinedButton(onClick = save) { Text("Save to file") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Saving to a file does not tick this box; only the user's own check sets saved.
            Checkbox(checked = saved, onCheckedChange = { saved = it })
            Text("I have printed or saved these codes")
        }
        }
        Spacer(Modifier.height(12.dp))
        // Done stays disabled until the user confirms the codes were kept, unless there are none to show.
        Button(onClick = onDone, enabled = saved || codes.isEmpty()) { Text("Done") }
    }
}
