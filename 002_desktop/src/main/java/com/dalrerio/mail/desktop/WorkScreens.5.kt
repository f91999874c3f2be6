package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ref.Correspondence
import java.text.SimpleDateFormat
import java.util.Date

/** The reference's register: every correspondence, with one-tap Close/Reopen. */
@Composable
private fun AnimatedVisibilityScope.RegisterContent(
    items: List<Correspondence>,
    fmt: SimpleDateFormat,
    onOpenMail: (String, String) -> Boolean,
    message: MutableState<String>,
    closed: Boolean,
    ref: String,
    note: MutableState<String>,
    version: MutableState<Int>
) {
    Column(
        Modifier.padding(start = 16.dp, bottom = 8.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        items.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only OUT reads "to"; any other direction reads "from". The weight gives this
                // text the leftover width, so the Open button keeps its size.
                Text(
                    "${c.id} · ${fmt.format(Date(c.at))} · ${
                        if (c.direction == Correspondence.Direction.OUT) "to" else "from"
                    } ${c.counterpart} · ${c.account}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // onOpenMail gets the message id and its reference, and returns false when it
                // can't show the mail. Only then is the message set.
                TextButton(onClick = {
                    if (!onOpenMail(c.messageId, c.ref)) message.value = "That mail isn't on this PC."
                }) { Text("Open") }
            }
            // Whitespace-only notes are skipped rather than shown as an empty "Note:".
            if (c.note.isNotBlank())
                Text("Note: ${c.note}", style = MaterialTheme.typography.labelSmall)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = note.value, onValueChange = { note.value = it },
                label = { Text(if (closed) "Reason to reopen" else "Reason to close") },
                singleLine = true, modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // Enabled only for a non-blank reason, so every close or reopen carries a note. The
            // same field serves both actions.
            Button(
                onClick = {
                    // A failed register update is ignored; the field is cleared and the list refreshed anyway.
                    runCatching {
                        // The closed flag picks the action, so the button always moves the
                        // reference to the opposite state, recorded under AppData.user.
                        if (closed) Refs.register.reopen(ref, note.value, AppData.user)
                        else Refs.register.close(ref, note.value, AppData.user)
                    }
                    note.value = ""; version.value = version.value + 1
                },
                enabled = note.value.isNotBlank()
            ) { Text(if (closed) "Reopen" else "Close") }
        }
    }
}
