package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.organise.FileEntry

/**
 * Rejects a blank name before saving. Errors from the store or from list splitting are caught and
 * shown through problem instead of propagating.
 */
private fun fileEditorSave(
    e: com.dalrerio.mail.core.organise.FileEntry,
    name: MutableState<String>,
    problem: MutableState<String?>,
    kindState: MutableState<FileEntry.Kind>,
    domains: MutableState<String>,
    keys: MutableState<String>,
    imo: MutableState<String>,
    former: MutableState<String>,
    callSign: MutableState<String>,
    group: MutableState<String>,
    onDone: (com.dalrerio.mail.core.organise.FileEntry) -> Unit,
) {
    // isBlank runs before trim, so a name of only spaces is refused, and a saved name is never
    // empty after trimming.
    if (name.value.isBlank()) {
        problem.value = "Give the file a name."
        return
    }
    // Vessel-only fields are cleared for every other kind of file.
    runCatching {
        Files.store.save(
            e.copy(
                name = name.value.trim(),
                kind = kindState.value,
                domains = splitList(domains.value),
                addresses = splitList(keys.value),
                imo = if (kindState.value == FileEntry.Kind.VESSEL) imo.value else "",
                formerNames = if (kindState.value == FileEntry.Kind.VESSEL) {
                    // Former names are stored upper-cased, for example "sea star" becomes "SEA
                    // STAR".
                    splitList(former.value).map { it.uppercase() }
                } else emptyList(),
                callSign = if (kindState.value == FileEntry.Kind.VESSEL) {
                    callSign.value
                } else "",
                group = if (kindState.value == FileEntry.Kind.VESSEL) {
                    group.value
                } else "",
            ),
        )
    }.onSuccess { onDone(it) }
        .onFailure { problem.value = it.message }
}

@Composable
private fun fileEditorSaveButton(
    e: com.dalrerio.mail.core.organise.FileEntry,
    onDone: (com.dalrerio.mail.core.organise.FileEntry) -> Unit,
    name: MutableState<String>,
    problem: MutableState<String?>,
    kindState: MutableState<FileEntry.Kind>,
    domains: MutableState<String>,
    keys: MutableState<String>,
    imo: MutableState<String>,
    former: MutableState<String>,
    callSign: MutableState<String>,
    group: MutableState<String>,
) {
    Button(onClick = { fileEditorSave(e, name, problem, kindState, domains, keys, imo, former, callSign, group, onDone) }) {
        Text("Save")
    }
}

// The first click only asks for confirmation; the second one deletes.
private fun deleteConfirm(del: () -> Unit, sure: MutableState<Boolean>) {
    if (sure.value) del() else sure.value = true
}

@Composable
private fun deleteButtonLabel(sure: MutableState<Boolean>, scope: androidx.compose.foundation.layout.RowScope) {
    Text(if (sure.value) "Remove: are you sure?" else "Remove file")
}

@Composable
private fun fileEditorActions(onDelete: (() -> Unit)?, onDone: (com.dalrerio.mail.core.organise.FileEntry?) -> Unit, sure: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.Start) {
        if (onDelete != null) {
            // The remove button appears only when a delete action is supplied.
            TextButton(onClick = { deleteConfirm(onDelete, sure) }) { deleteButtonLabel(sure, this) }
        }
        // Cancel reports null, meaning nothing was saved.
        TextButton(onClick = { onDone(null) }) { Text("Cancel") }
    }
}

@Composable
private fun fileEditorTitle(e: com.dalrerio.mail.core.organise.FileEntry) {
    // A blank id marks an entry that has not been stored yet.
    Text(if (e.id.isBlank()) "New file" else "Edit ${e.name}")
}

private fun kindSelected(k: FileEntry.Kind, kindState: MutableState<FileEntry.Kind>) {
    kindState.value = k
}

@Composable
private fun kindLabel(k: FileEntry.Kind) {
    Text(k.label)
}
