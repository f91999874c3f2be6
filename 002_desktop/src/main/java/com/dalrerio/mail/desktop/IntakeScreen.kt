/*
 * Shows the items IntakeDesk holds waiting and lets the user save, open or skip each one, with a
 * card on top for choosing which senders each kind is read from. The waiting list is read again
 * only when IntakeDesk.version changes, so desk changes reach this screen through that value.
 * Errors from saving or opening go into one shared problem line above the list. A certificate is
 * not saved directly: Save on it sets form, and CertificateForm is drawn over the screen until its
 * callback clears it.
 */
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
import com.dalrerio.mail.core.organise.Intake
import com.dalrerio.mail.core.organise.IntakeItem
import com.dalrerio.mail.core.organise.IntakeKind

/** Waiting to add: what IntakeDesk picked out of the mail, saved into its desk or skipped. */
@Composable
fun IntakeScreen() {
    val v = IntakeDesk.version
    // Keyed on v, so the remembered list is replaced only when the version changes; any other
    // redraw reuses the same list.
    val list = remember(v) { IntakeDesk.waiting() }
    // One message shared by every card; the last failing action sets it, and it stays until a
    // later save succeeds.
    var problem by remember { mutableStateOf<String?>(null) }
    // The certificate whose form is open; null means no form is shown.
    var form by remember { mutableStateOf<IntakeItem?>(null) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Waiting to add", "Noon reports, SOFs, certificates and invoices found in your mail.") {}
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The senders card is still drawn under this note, because it is the first item of the
        // list below.
        if (list.isEmpty()) EmptyNote("Nothing is waiting.")
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The settings card is the list's first entry, so it scrolls with the items.
            item { IntakeSenders() }
            // Keying rows by id keeps each card's state with its own item when others are saved or
            // skipped and the list shifts.
            items(list, key = { it.id }) { i ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(10.dp)) {
                        Text("${i.kind.label} · ${i.subject}", style = MaterialTheme.typography.titleSmall)
                        Text("From ${i.from}", style = MaterialTheme.typography.labelSmall)
                        if (i.preview.isNotBlank()) Text(i.preview, maxLines = 3, style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A successful save leaves exceptionOrNull null, which clears any
                            // earlier problem; a thrown error becomes "Not saved: " plus its
                            // message. Other kinds can be saved only when IntakeDesk.ready says
                            // so, while a certificate's button is always enabled since it only
                            // opens the form.
                            Button({
                                // A certificate opens the form with what was read, to be checked and completed.
                                if (i.kind == IntakeKind.CERTIFICATE) form = i
                                else problem = runCatching { IntakeDesk.save(i) }.exceptionOrNull()?.let { "Not saved: ${it.message}" }
                            }, enabled = i.kind == IntakeKind.CERTIFICATE || IntakeDesk.ready(i)) { Text("Save") }
                            // Open only reports failure: when IntakeDesk.open returns false the
                            // problem line is set, and a successful open leaves any old message in
                            // place.
                            TextButton({ if (!IntakeDesk.open(i)) problem = "The mail is no longer there." }) { Text("Open") }
                            TextButton({ IntakeDesk.skip(i) }) { Text("Skip") }
                        }
                    }
                }
            }
        }
    }
    // Drawn after the column so the form sits over the list; its callback clears form, which
    // removes it.
    form?.let { CertificateForm(IntakeDesk.summaryOf(it), IntakeDesk.guess(it)) { form = null } }
}

/** Which senders each kind is read from (IntakeDesk.queue.settings): on, a sender list, anyone, the ship network. */
@Composable
private fun IntakeSenders() {
    // Read from the queue once, when the card is first composed; every change then goes through
    // set, which writes the new settings both here and back to IntakeDesk.queue.settings.
    var s by remember { mutableStateOf(IntakeDesk.queue.settings) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp)) {
            Text("Read from new mail", style = MaterialTheme.typography.titleSmall)
            IntakeDesk.allowed().forEach { k ->
                val r = s.rule(k)
                fun set(n: com.dalrerio.mail.core.organise.IntakeRule) { s = s.with(k, n); IntakeDesk.queue.settings = s }
                // The text is kept per kind as typed and is only turned into a sender list on
                // Save, so half-typed entries are never written.
                var typed by remember(k) { mutableStateOf(r.senders.joinToString(", ")) }
                var bad by remember(k) { mutableStateOf<List<String>>(emptyList()) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Checkbox(r.on, { set(r.copy(on = it)) })
                    Text(k.plural, Modifier.weight(1f))
                    OutlinedTextField(typed, { typed = it }, Modifier.weight(1.5f), label = { Text("Senders: domains or addresses") }, singleLine = true)
                    TextButton({
                        // parseSenders splits the text into understood senders and rejected
                        // entries; a single rejected entry blocks the whole save, is listed under
                        // the row, and leaves the stored rule unchanged.
                        val (good, b) = Intake.parseSenders(typed)
                        bad = b
                        if (b.isEmpty()) set(r.copy(senders = good))
                    }) { Text("Save") }
                    Checkbox(r.anySender, { set(r.copy(anySender = it)) }); Text("Anyone")
                    Checkbox(r.network, { set(r.copy(network = it)) }); Text("Ship network")
                }
                if (bad.isNotEmpty()) Text("Not understood: ${bad.joinToString(", ")}", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
