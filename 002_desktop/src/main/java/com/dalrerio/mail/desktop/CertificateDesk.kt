/*
 * Puts a "Save as certificate" button under mails that look like certificates and turns what is
 * read from the mail into a certificate record. The button reads the mail in a coroutine and then
 * opens CertificateForm with the guess, or with null when nothing was read. The form holds its own
 * editable copy of every field and checks the name and the expiry date before saving. A successful
 * save bumps ProfileDesk.version, tries to close the mail's certificate intake item and reports
 * back through onDone, which sets the button's note.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.organise.IntakeKind
import com.dalrerio.mail.core.plan.CertificateReader
import com.dalrerio.mail.core.plan.ProfileExtras
import kotlinx.coroutines.launch
import kotlin.text.substringBefore
import kotlin.text.take

// The mail-to-certificate path: a mail that looks like a certificate gets one button below it,
// which reads the mail for a certificate's fields and opens a form pre-filled with what was read.
// Nothing here is saved on its own judgement: only the person saves.

/** The vessels among the shared file entries; empty when the shared files are off or unreadable. */
fun certificateShips(): List<FileEntry> =
    runCatching {
        // Files.on() is checked before the store is touched, and runCatching turns any failure in
        // listing into an empty list, so callers never see an exception.
        if (Files.on()) Files.store.all().filter { it.kind == FileEntry.Kind.VESSEL } else emptyList()
    }.getOrElse { emptyList() }

/**
 * A blank id returns "" without a store lookup; a missing entry or a failing lookup also ends as
 * "" through orEmpty.
 */
fun certificateShipName(id: String): String =
    if (id.isBlank()) "" else runCatching { Files.store.get(id)?.name }.getOrNull().orEmpty()

/** The button under one mail — shown only when shipping, for mails not from the ship network
 *  account, and only when the mail looks like a certificate at all. */
@Composable
fun CertificateButton(m: MessageSummary, text: String) {
    // These checks run on every recomposition, so the button disappears as soon as shipping is
    // turned off or the text stops looking like a certificate.
    if (!Files.shipping() || m.accountId == "ship-network") return
    if (!CertificateReader.looksLikeCertificate(m.subject, text)) return
    // Every state below is keyed on the mail, so showing a different mail in the same slot resets
    // busy, note, guess and form.
    var busy by remember(m) { mutableStateOf(false) }
    var note by remember(m) { mutableStateOf<String?>(null) }
    var guess by remember(m) { mutableStateOf<CertificateReader.Guess?>(null) }
    var form by remember(m) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Without the shared files nothing is read: the form opens to be filled by hand.
        OutlinedButton(
            onClick = {
                busy = true
                scope.launch {
                    // A read that throws gives null, the same as shared files being off, so the
                    // form still opens, empty, in every case.
                    val read = runCatching {
                        if (Files.on()) {
                            CertificateReader.read(m.subject, text)
                        } else null
                    }.getOrNull()
                    // busy is cleared and the form is opened only after the read has finished,
                    // whatever its outcome.
                    busy = false
                    guess = read
                    form = true
                }
            },
            enabled = !busy,
            modifier = Modifier.padding(vertical = 2.dp),
        ) { Text("Save as certificate") }
        // The spinner shows only while a read is in flight; the button is disabled for that time,
        // so a second read cannot start.
        if (busy) CircularProgressIndicator(
            Modifier.padding(start = 8.dp).widthIn(max = 18.dp),
        )
        // note is only ever set after a successful save, so nothing shows here before the first
        // save.
        note?.let {
            CueOn(it); Text(it, Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium)
        }
    }
    // A cancel or dismiss calls onDone(false), which closes the form and leaves note unchanged.
    if (form) CertificateForm(m, guess, onDone = { saved ->
        form = false
        if (saved) note = "Added to the certificates."
    })
}

/** The save form, pre-filled with whatever was read from the mail and its attachments; every
 *  field stays editable, and an empty certificate number stays empty. */
@Composable
fun CertificateForm(m: MessageSummary, g: CertificateReader.Guess?, onDone: (Boolean) -> Unit) {
    val admin = LocalAdmin.current
    // The vessel list is read once per form and is not refreshed while the dialog stays open.
    val ships = remember { certificateShips() }
    val filed = remember(m) {
        // A vessel this mail is already linked to is the one the form opens with.
        runCatching {
            // Takes the first entry linked to this mail that is also a vessel; no match or a
            // failure gives "", which selects no vessel.
            Files.linksOf(m, "").map { it.entryId }.firstOrNull { id -> ships.any { it.id == id } }
        }.getOrNull().orEmpty()
    }
    // The unkeyed remembers fix these starting values while the dialog is open; later changes to
    // the guess are not picked up.
    var kind by remember { mutableStateOf(g?.kind ?: ProfileExtras.Kind.CERTIFICATE) }
    // Without a guess the name falls back to the first 60 characters of the subject.
    var name by remember { mutableStateOf(g?.name ?: m.subject.take(60)) }
    var number by remember { mutableStateOf(g?.number ?: "") }
    var party by remember { mutableStateOf(g?.party ?: "") }
    // A missing expiry is passed to dateText as 0L.
    var expires by remember { mutableStateOf(ProfileDesk.dateText(g?.expires ?: 0L)) }
    var ship by remember { mutableStateOf(filed) }
    var problem by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { onDone(false) },
        title = { },
        text = {
            Column(
                Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    if (g == null) "Nothing certificate-like was found in the mail or its files: fill the form by hand."
                    else "Read from the mail and its files. Check every field before you save.",
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only these two kinds are offered; a guess of another kind keeps that kind
                    // but leaves no chip selected.
                    for (k in listOf(ProfileExtras.Kind.CERTIFICATE, ProfileExtras.Kind.INSURANCE))
                        FilterChip(
                            kind == k, { kind = k },
                            label = { Text(k.labelFor(Files.shipping()).substringBefore(" (")) },
                        )
                }
                // Editing the name or the expiry clears the shown problem; editing the other
                // fields leaves it.
                OutlinedTextField(name, { name = it; problem = null }, Modifier.fillMaxWidth(),
                    label = { Text("Name") }, singleLine = true)
                OutlinedTextField(number, { number = it }, Modifier.fillMaxWidth(),
                    label = { Text("Number") }, singleLine = true)
                OutlinedTextField(party, { party = it }, Modifier.fillMaxWidth(),
                    label = { Text("Issued by") }, singleLine = true)
                OutlinedTextField(expires, { expires = it; problem = null },
                    Modifier.fillMaxWidth(), label = { Text("Expires") },
                    supportingText = { Text("30 Jun 2027 or 2027-06-30") }, singleLine = true)
                if (ships.isNotEmpty()) {
                    Text("Belongs to", style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // This unlabelled chip is the "no vessel" choice and stores a blank id.
                        FilterChip(ship.isBlank(), { ship = "" }, label = { })
                        for (s in ships)
                            FilterChip(ship == s.id, { ship = s.id }, label = { Text(s.name) })
                    }
                }
                problem?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val at: Long? =
                    if (expires.isBlank()) 0L
                    else ProfileDesk.parseDate(expires)
                when {
                    // Only the first failing check is reported: a blank name hides a bad date.
                    name.isBlank() -> problem = "Give it a name."
                    at == null || at <= 0L ->
                        problem = "Write the expiry date as 30 Jun 2027 or 2027-06-30."
                    else -> {
                        // Name, number and issuer are trimmed, and the note quotes at most the
                        // first 100 characters of the subject.
                        val item = ProfileExtras.Item(
                            "",
                            kind,
                            name.trim(),
                            number.trim(),
                            party.trim(),
                            "",
                            at,
                            "From the mail \"${m.subject.take(100)}\"",
                            "",
                            0L,
                            ship,
                        )
                        admin.run("Saving ${item.name} in the profile details") {
                            runCatching {
                                ProfileDesk.extras.save(AppData.user, item)
                                // The version is bumped only when save returns without throwing.
                                ProfileDesk.version++
                            }.onSuccess {
                                // Saving also closes the mail's certificate intake item; a failure
                                // there does not undo the save.
                                runCatching {
                                    IntakeDesk.queue.closeSource(
                                        IntakeKind.CERTIFICATE,
                                        IntakeDesk.source(m),
                                    )
                                    IntakeDesk.changed()
                                }
                                // The dialog closes with success even when closing the intake item
                                // failed.
                                onDone(true)
                            }.onFailure { problem = it.message }
                        }
                    }
                }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { onDone(false) }) { Text("Cancel") } },
    )
}
