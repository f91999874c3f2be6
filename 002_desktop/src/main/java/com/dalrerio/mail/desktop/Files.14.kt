package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.organise.FileLink

// The FlowRow band of linked file entries: each linked entry gets a chip that opens it and a
// button that takes it out of the message, an undo note follows a removal, and a menu lists
// the entries to add.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.FilesBandContent(
    links: List<FileLink>,
    all: List<FileEntry>,
    m: MessageSummary,
    undoState: MutableState<FileEntry?>,
    menuState: MutableState<Boolean>,
) {
    // Both states belong to the caller, so the undo note and the open menu keep their values
    // across recompositions of this band.
    var undo by undoState
    var menu by menuState

    Text(
        "Files:",
        modifier = Modifier.align(Alignment.CenterVertically),
        style = MaterialTheme.typography.labelMedium,
    )
    links.forEach { l ->
        // A link whose entry is gone is skipped.
        all.firstOrNull { it.id == l.entryId }?.let { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                AssistChip(
                    onClick = { FilesJump.open(e.id) },
                    label = { Text(e.name) },
                )
                // A second removal replaces the remembered entry, so only the latest removal can
                // be undone.
                TextButton(
                    onClick = {
                        Files.store.removeFrom(Files.keyOf(m), e.id)
                        Files.changed()
                        undo = e
                    },
                    modifier = Modifier.semantics { contentDescription = "Take out of ${e.name}" },
                ) {
                    Text("×")
                }
            }
        }
    }
    undo?.let { e ->
        Text(
            "Taken out of " + e.name + ".",
            modifier = Modifier.align(Alignment.CenterVertically),
            style = MaterialTheme.typography.labelMedium,
        )
        TextButton(onClick = {
            Files.store.addTo(Files.keyOf(m), e.id)
            Files.changed()
            undo = null
        }) {
            Text("Undo")
        }
    }
    // The Column gives the dropdown the button as its anchor instead of the whole row.
    Column {
        TextButton(onClick = { menu = true }) {
            // This counts links, not shown chips, so a message whose links all point to missing
            // entries still reads "another".
            Text(if (links.isEmpty()) "Add to a file" else "Add to another file")
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Only entries not yet linked are offered, so the menu never adds a duplicate link;
            // with every entry linked, the menu opens empty.
            all.filter { entry -> links.none { it.entryId == entry.id } }.forEach { entry ->
                DropdownMenuItem(
                    text = { Text(entry.name) },
                    onClick = {
                        Files.store.addTo(Files.keyOf(m), entry.id)
                        Files.changed()
                        menu = false
                    },
                )
            }
        }
    }
}
