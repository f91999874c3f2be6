/*
 * Compose helpers for a message's file entries: short name and kind labels, a remove-action
 * accessibility description, and a dropdown that files the message into entries it is not yet
 * linked to.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.organise.FileLink

@Composable
private fun EntryNameText(e: FileEntry) {
    // A long entry name is cut to one line.
    Text(e.name, maxLines = 1)
}

private fun SemanticsPropertyReceiver.takeOutDescription(e: FileEntry) {
    contentDescription = "Take this mail out of ${e.name}"
}

@Composable
private fun RowScope.AddToLabel(links: List<FileLink>) {
    // An empty link list shows "Add to a file"; any existing link switches the wording to "Add to
    // another".
    Text(if (links.isEmpty()) "Add to a file" else "Add to another")
}

@Composable
private fun EntryKindAndNameText(e: FileEntry) {
    Text("${e.kind.label}: ${e.name}")
}

@Composable
private fun ColumnScope.FileMenuItems(
    all: List<FileEntry>,
    links: List<FileLink>,
    menu: MutableState<Boolean>,
    m: MessageSummary,
) {
    // Offer only the files this message is not already in.
    val missing = all.filter { e -> links.none { it.entryId == e.id } }
    // When every entry is already linked, the dropdown shows no items.
    for (e in missing) {
        // Clicking closes the menu, stores the link under the message's key, then calls
        // Files.changed().
        DropdownMenuItem(
            text = { EntryKindAndNameText(e) },
            onClick = {
                menu.value = false
                Files.store.addTo(Files.keyOf(m), e.id, m)
                Files.changed()
            },
        )
    }
}
