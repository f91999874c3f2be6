package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.AiGuard

/**
 * The consent sheet shown before anything goes to the AI: what it is for, the size and the
 * worst-case cost ([AiGuard.Preview.text]), what was masked, and the masked text itself. Nothing is
 * sent unless Allow is pressed; [claude] says the text leaves this PC for Anthropic's API.
 */
@Composable
fun AiConfirm(p: AiGuard.Preview, what: String, onAllow: () -> Unit, onCancel: () -> Unit, claude: Boolean) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Send to ${if (claude) "Claude" else "the AI"}?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("To $what.", style = MaterialTheme.typography.bodyMedium)
                Text(p.text, style = MaterialTheme.typography.bodySmall)
                if (claude) Text(
                    "The text leaves this PC for Anthropic's API. Nothing is sent if you cancel.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (p.masked.text.isNotBlank()) Column(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
                    Text(p.masked.text, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { Button(onClick = onAllow) { Text("Allow") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}
