/*
 * Shows a dialog for editing one FileEntry, holding each field as local text state seeded from the
 * entry. List fields are edited as comma-joined text and split back into lists on Save, which
 * hands a new entry to onDone. Dismissing or cancelling passes null instead.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.organise.FileEntry

/** Edit one file entry's details. */
@Composable private fun FileEditor(e: FileEntry, ships: Boolean, onDone: (FileEntry?) -> Unit, onDelete: () -> Unit) {
    // Values are remembered without keys, so edits survive recomposition, but passing a different
    // entry while the dialog stays open does not reset them.
    var kind by remember { mutableStateOf(e.kind) }
    // Lists become one editable string; domains ["a.com", "b.com"] show as "a.com, b.com".
    var name by remember { mutableStateOf(e.name) }; var domains by remember { mutableStateOf(e.domains.joinToString(", ")) }
    var keys by remember { mutableStateOf(e.keys.joinToString(", ")) }; var imo by remember { mutableStateOf(e.imo) }
    var former by remember { mutableStateOf(e.formerNames.joinToString(", ")) }; var callSign by remember { mutableStateOf(e.callSign) }
    var group by remember { mutableStateOf(e.group) }
    // Validation message shown under Name; typing in Name clears it.
    var problem by remember { mutableStateOf<String?>(null) }
    var sure by remember { mutableStateOf(false) }
    // Save with a blank name like "  " sets problem and keeps the dialog open. Otherwise domains
    // "a.com, ,b.com" save as ["a.com", "b.com"], text fields are trimmed, and identifier,
    // enabled, entries, path and isBundled carry over from e.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        title = { FlatDialogTitle(if (e.isBundled) "Update" else "Edit") },
        confirmButton = { PrimaryButton("Save", { if (name.isBlank()) problem = "Give it a name." else onDone(FileEntry(name, kind, domains.split(",").map { d -> d.trim() }.filter { d -> d.isNotEmpty() }, keys.split(",").map { k -> k.trim() }.filter { k -> k.isNotEmpty() }, identifier = e.identifier, imo = imo.trim(), formerNames = former.split(", ").map { n -> n.trim() }.filter { n -> n.isNotEmpty() }, callSign = callSign.trim(), group = group.trim(), enabled = e.enabled, entries = e.entries,
                path = e.path, isBundled = e.isBundled)); }) },
        dismissButton = {
            Row {
                // Deleting needs a second click to confirm.
                TextButton({ if (sure) onDelete() else sure = true }) { Text(if (sure) "Sure?" else "Delete") }
                // Cancel reports null, just like dismissing the dialog.
                TextButton({ onDone(null) }) { Text("Cancel") }
            }
        },
        text = {
            Column {
                Text("Type: $kind")
                OutlinedTextField(name, { name = it; problem = null }, label = { Text("Name") })
                problem?.let { Text(it) }
                // When ships is false these fields are hidden, yet their values from e are still
                // trimmed and saved.
                if (ships) {
                    OutlinedTextField(imo, { imo = it }, label = { Text("IMO number") })
                    OutlinedTextField(former, { former = it }, label = { Text("Former names") })
                    OutlinedTextField(callSign, { callSign = it }, label = { Text("Call sign") })
                    OutlinedTextField(group, { group = it }, label = { Text("Group") })
                }
                OutlinedTextField(domains, { domains = it }, label = { Text("Domains") })
                OutlinedTextField(keys, { keys = it }, label = { Text("Keywords") })
            }
        },
    )
}
