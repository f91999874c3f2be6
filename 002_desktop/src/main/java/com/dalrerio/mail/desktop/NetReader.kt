/*
 * Shows one ship-network mail by finding its kept copy in Net.messages: the copy matches when the
 * summary's folder equals "net:" followed by the copy's key. Opening the mail marks the copy read
 * and can file a received notice. The header is selectable text, and the body goes through
 * PlainBody. Reply and Forward build a Draft for the "ship-network" account that carries the
 * quoted original and the mail's ref. Every other button passes a label and a copy-with-change
 * function to act, and the host does the write.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.ReplyFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The reader for ship-network mail. [act] changes the kept copy (archive, delete, unread, flag)
 * under a label; the host closes the reader after it. With the register on, the mail is recorded
 * as received.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NetReader(
    m: MessageSummary,
    registerOn: Boolean,
    onCompose: (Draft) -> Unit,
    act: (label: String, f: (Net.Kept) -> Net.Kept) -> Unit,
) {
    val all by Net.messages.collectAsState()
    // A summary whose folder is "net:abc" matches the kept copy with key "abc". The lookup runs
    // again each time the collected list changes, so if the copy drops out of the list, the reader
    // shows the note below instead.
    val kept = all.firstOrNull { "net:" + it.key == m.folder }
    if (kept == null) {
        Text("This network mail is no longer kept on this PC.", style = MaterialTheme.typography.bodyMedium)
        return
    }
    val mail = kept.mail
    // Keyed on m, so marking and the notice run once for each opened summary, not on every
    // recomposition. The read and incoming flags come from the copy found when the effect starts.
    LaunchedEffect(m) {
        // Opening marks it read; an incoming mail goes into the register when that is on.
        if (!kept.read) Net.change(listOf(kept.key), "") { it.copy(read = true) }
        if (registerOn && kept.incoming) receivedNotice(kept, m)
    }
    // Built on each composition; Reply and Forward both use it as the draft body.
    val quoted = ReplyFormat.original(mail.from, mail.sentAt, mail.to, mail.cc, mail.subject, mail.body)
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SelectionContainer {
            Column {
                Text(mail.subject.ifBlank { "(no subject)" }, style = MaterialTheme.typography.titleLarge)
                Text("From: ${Net.addressOf(mail.from)}", style = MaterialTheme.typography.bodyMedium)
                if (mail.to.isNotBlank()) Text("To: ${mail.to}", style = MaterialTheme.typography.bodySmall)
                if (mail.cc.isNotBlank()) Text("Cc: ${mail.cc}", style = MaterialTheme.typography.bodySmall)
                // The pattern gives the day, the short month name, a four-digit year and 24-hour
                // time, in the JVM's default locale and time zone.
                Text(SimpleDateFormat("d MMM yyyy HH:mm").format(Date(mail.sentAt)) + " · Ship network",
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (mail.ref.isNotBlank()) Text("Ref ${mail.ref}", style = MaterialTheme.typography.labelMedium)
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = {
                onCompose(Draft(accountId = "ship-network", to = Net.addressOf(mail.from), subject = ReplyFormat.reSubject(mail.subject),
                    body = quoted, ref = mail.ref))
            }) { Text("Reply") }
            // Forward leaves the recipients empty and trims the subject before adding "Fw: ".
            // netForwardOf carries the mail's id.
            OutlinedButton(onClick = {
                onCompose(Draft(accountId = "ship-network", subject = "Fw: " + mail.subject.trim(), body = quoted,
                    netForwardOf = mail.id, ref = mail.ref, forward = true))
            }) { Text("Forward") }
            OutlinedButton(onClick = { act("archived") { it.copy(folder = Net.ARCHIVE) } }) { Text("Archive") }
            OutlinedButton(onClick = { act("deleted") { it.copy(folder = Net.DELETED) } }) { Text("Delete") }
            OutlinedButton(onClick = { act("marked unread") { it.copy(read = false) } }) { Text("Mark unread") }
            // The new flag is the opposite of the value read at composition, and the label names
            // the direction taken.
            OutlinedButton(onClick = { act(if (kept.flagged) "flag removed" else "flagged") { it.copy(flagged = !kept.flagged) } }) {
                Text(if (kept.flagged) "Remove flag" else "Flag")
            }
        }
        if (mail.files.isNotEmpty()) {
            Text("Files: " + mail.files.joinToString(", ") { it.name }, style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider()
        PlainBody(mail.body)
    }
}
