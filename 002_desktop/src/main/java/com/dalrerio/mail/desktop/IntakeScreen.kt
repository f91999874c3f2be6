package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Waiting to add: what IntakeDesk picked out of the mail, saved into its desk or skipped. */
@Composable
fun IntakeScreen() {
    val v = IntakeDesk.version
    val list = remember(v) { IntakeDesk.waiting() }
    var problem by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Waiting to add", "Noon reports, SOFs, certificates and invoices found in your mail.") {}
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (list.isEmpty()) EmptyNote("Nothing is waiting.")
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(list, key = { it.id }) { i ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp)) {
                        Text("${i.kind.label} · ${i.subject}", style = MaterialTheme.typography.titleSmall)
                        Text("From ${i.from}", style = MaterialTheme.typography.labelSmall)
                        if (i.preview.isNotBlank()) Text(i.preview, maxLines = 3, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button({
                                problem = runCatching { IntakeDesk.save(i) }.exceptionOrNull()?.let { "Not saved: ${it.message}" }
                            }, enabled = IntakeDesk.ready(i)) { Text("Save") }
                            TextButton({ if (!IntakeDesk.open(i)) problem = "The mail is no longer there." }) { Text("Open") }
                            TextButton({ IntakeDesk.skip(i) }) { Text("Skip") }
                        }
                    }
                }
            }
        }
    }
}
