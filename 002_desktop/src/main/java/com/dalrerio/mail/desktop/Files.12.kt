package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.organise.FileEntry

// The editor: type-specific fields change by kind.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FileEditor(e: FileEntry, ships: Boolean, onDone: (FileEntry) -> Unit, onDelete: () -> Unit) {
    // Keyed on e, so passing a different entry resets every field and drops unsaved edits.
    var kind by remember(e) { mutableStateOf(e.kind) }
    var name by remember(e) { mutableStateOf(e.name) }
    // Set only by Save with a blank name and not reset here; the name field's error flag also
    // needs the name to be blank.
    var problem by remember(e) { mutableStateOf<String?>(null) }
    // Vessel-only fields.
    var imo by remember(e) { mutableStateOf(e.imo) }
    // An empty value is stored as is, not turned into null.
    var former by remember(e) { mutableStateOf(e.formerName) }
    var callSign by remember(e) { mutableStateOf(e.callSign) }
    var group by remember(e) { mutableStateOf(e.shipGroup) }

    // Multi-value fields are edited as one entry per line.
    var domains by remember(e) { mutableStateOf(e.domains.joinToString("\n")) }
    var keys by remember(e) { mutableStateOf(e.keys.joinToString("\n")) }

    // onDismissRequest does nothing, so clicking outside or pressing back leaves the dialog open;
    // only Save and Delete act.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = {
                if (name.isBlank()) {
                    problem = "A name is required."
                } else {
                    // Vessel fields are copied whatever kind is chosen, so switching away from
                    // VESSEL hides them but keeps their values. Only the name is trimmed. Each
                    // multi-value line is trimmed and blank lines are dropped, so " a.com\n\nb.com
                    // " becomes ["a.com", "b.com"]. Duplicates are kept.
                    onDone(
                        e.copy(
                            kind = kind,
                            name = name.trim(),
                            imo = imo,
                            formerName = former,
                            callSign = callSign,
                            shipGroup = group,
                            domains = domains.lines().map { it.trim() }.filter { it.isNotEmpty() },
                            keys = keys.lines().map { it.trim() }.filter { it.isNotEmpty() },
                        ),
                    )
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDelete) { Text("Delete") } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Kind selection; the vessel kind is offered only when ships are enabled.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // With ships off, an entry already of kind VESSEL keeps that kind and its
                    // vessel fields. It simply has no selected chip.
                    FileEntry.Kind.entries.filter { ships || it != FileEntry.Kind.VESSEL }.forEach { k ->
                        FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(k.name) })
                    }
                }

                // Name field, flagged while a problem is shown and the name is blank.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    isError = problem != null && name.isBlank(),
                    singleLine = true,
                )
                // Vessel details, below the name.
                if (kind == FileEntry.Kind.VESSEL) {
                    OutlinedTextField(
                        value = imo,
                        onValueChange = { imo = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("IMO number") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = former,
                        onValueChange = { former = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Former name") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = callSign,
                        onValueChange = { callSign = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Call sign") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = group,
                        onValueChange = { group = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Group") },
                        singleLine = true,
                    )
                }
                // The domains label depends on the selected kind.
                OutlinedTextField(
                    value = domains,
                    onValueChange = { domains = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (kind == FileEntry.Kind.VESSEL) "Ship domains" else "Domains") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = keys,
                    onValueChange = { keys = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Keys") },
                    singleLine = true,
                )
                // Stays visible until the dialog closes or e changes.
                problem?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                }
            }
        },
    )
}
