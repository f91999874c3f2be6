package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.DirectorLink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Director console: either the Director's view of the offices reporting to this PC,
 * or this office's own reporting settings.
 */
@Composable
fun DirectorScreen() {
    val admin = LocalAdmin.current
    val v by Director.version.collectAsState()
    // The version counter is the only value observed here; the snapshot of Director.state is
    // re-read only when it changes, so a change to the state that doesn't bump the version won't
    // show.
    val st = remember(v) { Director.state }
    // Remembered once, so one formatter serves the whole screen and is passed to the child
    // composables. No Locale is given, so the default locale and time zone apply.
    val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
    val now = System.currentTimeMillis()
    var message by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("") }
    // Starts on the office side only when a Director mailbox is set and no office statuses have
    // arrived. It is remembered once and not keyed to st, so later changes to either value don't
    // flip the tab.
    var officeSide by remember { mutableStateOf(st.directorEmail.isNotBlank() && st.statuses.isEmpty()) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Director console")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !officeSide, onClick = { officeSide = false }, label = { Text("I am the Director") })
            FilterChip(selected = officeSide, onClick = { officeSide = true }, label = { Text("This office reports to a Director") })
        }
        Spacer(Modifier.height(8.dp))
        if (officeSide) {
            OfficeSide(st, fmt)
            message?.let { Text(it) }
        } else {
            // If there are no accounts, the sentence names the mailbox in words instead of an
            // address.
            val email = Accounts.all().firstOrNull()?.email ?: "this PC's mailbox"
            Text(
                "Each office's Master PC mails a signed status to " + email +
                    " every 20 hours. Give each office this mailbox and this PC's code: " +
                    DeviceIdentity.shortForm(Net.deviceIdentity.fingerprint) + ".",
                style = MaterialTheme.typography.bodySmall,
            )
            if (st.pending.isNotEmpty()) {
                Card(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Offices asking to be trusted", fontWeight = FontWeight.Bold)
                        Text(
                            "Check the code with the office Master by phone (it is on their Director page), then trust it.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Sorted by office name so the order stays stable between recompositions.
                        st.pending.values.sortedBy { it.office }.forEach { s ->
                            FlowRow(
                                Modifier.padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.Center,
                            ) {
                                Text(
                                    s.office + " · " + DeviceIdentity.shortForm(s.fingerprint),
                                    Modifier.align(Alignment.CenterVertically),
                                    fontFamily = FontFamily.Monospace,
                                )
                                Button(onClick = {
                                    admin.run("Trusting the PC of " + s.office) { Director.trustOffice(s.fingerprint) }
                                }) { Text("Trust") }
                                OutlinedButton(onClick = { Director.ignoreOffice(s.fingerprint) }) { Text("Ignore") }
                            }
                        }
                    }
                }
            }
            // Keyed only on v, so the order uses the `now` from the composition in which v last
            // changed. The totals below and each card use the current `now`.
            val all = remember(v) { DirectorLink.ordered(st.statuses.values, now) }
            if (all.isEmpty()) {
                Text(
                    "No offices yet. On each office's Master PC: Consoles > Director console > This office reports to a Director, enter this PC's mailbox and Save.",
                    Modifier.padding(vertical = 8.dp),
                )
            } else {
                // Totals are taken over every office, not only the one picked by the filter chips.
                val t = DirectorLink.totals(all, now)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The late count is appended only when at least one office is late.
                    Stat("Offices", "${t.offices}" + if (t.late > 0) " · ${t.late} late" else "")
                    Stat("People", "${t.online} of ${t.ids} online")
                    Stat("Outside mail waiting", t.waitingOutside.toString())
                    Stat("Seats", "${t.seatsUsed} of ${t.seatsBought}")
                    Stat("Problems", t.problems.toString())
                }
                // With a single office the filter chips are not shown.
                if (all.size > 1) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = filter.isEmpty(), onClick = { filter = "" }, label = { Text("All") })
                        all.forEach { o ->
                            FilterChip(selected = filter == o.key, onClick = { filter = o.key }, label = { Text(o.office) })
                        }
                    }
                }
                // An empty filter means every office is shown.
                all.filter { filter.isEmpty() || it.key == filter }.forEach { status ->
                    OfficeCard(status, now, fmt, said = { message = it })
                }
            }
            message?.let {
                CueOn(it)
                Text(it, color = MaterialTheme.colorScheme.primary)
            }
            if (st.sent.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text("Requests", style = MaterialTheme.typography.titleSmall)
                // At most 20 requests are listed.
                st.sent.take(20).forEach { s ->
                    val r = s.result
                    // A null result means no reply has come back yet. A refusal shows its reason
                    // and is coloured as an error.
                    val outcome = r?.let { if (it.ok) "Done" else "Refused: " + it.reason } ?: "Sent, waiting"
                    Text(
                        fmt.format(Date(s.request.at)) + " · " + s.office + " · " +
                            DirectorLink.Kinds.label(s.request.kind) + " " + s.request.target + " · " + outcome,
                        color = if (r != null && !r.ok) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            DirectorLog(st, fmt)
        }
    }
}

@Composable
private fun OfficeCard(o: DirectorLink.OfficeStatus, now: Long, fmt: SimpleDateFormat, said: (String) -> Unit) {
    val admin = LocalAdmin.current
    // A late card, or one with problems, gets the error container colour.
    val late = o.late(now)
    // Keyed on the office key, so the open/closed state and the return note stay with that office
    // and start fresh for a different one.
    var open by remember(o.key) { mutableStateOf(false) }
    var note by remember(o.key) { mutableStateOf("") }
    Card(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = if (late || o.problems().isNotEmpty()) {
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(o.office + " · " + o.key, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text(
                    if (late) "late: last status " + fmt.format(Date(o.at)) else "status " + fmt.format(Date(o.at)),
                    color = if (late) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            val x = o.values
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each key missing from the status values is shown as "0". The app field is shown
                // as empty when missing.
                Stat("People", (x["online"] ?: "0") + " of " + (x["ids"] ?: "0") + " online")
                Stat("Waiting", (x["queued"] ?: "0") + " queued · " + (x["waitingOutside"] ?: "0") + " outside")
                Stat("Seats", (x["seatsUsed"] ?: "0") + " of " + (x["seatsBought"] ?: "0"))
                Stat("App", x["app"] ?: "")
            }
            o.problems().forEach {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A non-null result from Director.send is shown in place of the confirmation text.
                // Null means the request went out.
                OutlinedButton(onClick = {
                    said(Director.send(o, "status") ?: "Asked ${o.office} for its status.")
                }) { Text("Ask for status") }
                TextButton(onClick = { open = !open }) {
                    Text(if (open) "Hide details" else "Outside mail and IDs")
                }
                TextButton(onClick = {
                    admin.run("Removing ${o.office} from the Director console") { Director.forgetOffice(o.key) }
                }) { Text("Remove") }
            }
            if (open) {
                // The reason field appears only when there is outside mail waiting.
                if (o.payload.waiting.isNotEmpty()) {
                    Text("Outside mail waiting for approval", Modifier.padding(top = 6.dp), fontWeight = FontWeight.Medium)
                    // There is one note per office card, and every waiting item's Return button
                    // sends it. It is capped at 300 characters.
                    OutlinedTextField(
                        note,
                        { note = it.take(300) },
                        Modifier.width(420.dp),
                        label = { Text("Reason for returning") },
                        singleLine = true,
                    )
                }
                o.payload.waiting.forEach { w ->
                    FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            w.from + " → " + w.to + ": " + w.subject,
                            Modifier.align(Alignment.CenterVertically),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Button(onClick = {
                            admin.run("Approving ${w.subject} at ${o.office}") {
                                // The approval carries only the item id.
                                said(Director.send(o, "approve", w.id) ?: "Approval sent to ${o.office}.")
                            }
                        }) { Text("Approve") }
                        // Disabled while the note is blank, so a return always carries a reason.
                        OutlinedButton(
                            onClick = {
                                admin.run("Returning ${w.subject} at ${o.office}") {
                                    said(Director.send(o, "return", w.id, note) ?: "Return sent to ${o.office}.")
                                }
                            },
                            enabled = note.isNotBlank(),
                        ) { Text("Return") }
                    }
                }
                // The heading appears only when there are members to list.
                if (o.payload.members.isNotEmpty()) {
                    Text("Login IDs", Modifier.padding(top = 6.dp), fontWeight = FontWeight.Medium)
                }
                o.payload.members.forEach { m ->
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            m.name + " (" + m.login + ")" + (if (!m.active) " · stopped" else ""),
                            Modifier.align(Alignment.CenterVertically),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (m.active) {
                            TextButton(onClick = {
                                admin.run("Stopping ${m.login} at ${o.office}") {
                                    // Stop and Resume both send the login, and which one is
                                    // offered follows the member's active flag.
                                    said(Director.send(o, "stop", m.login) ?: "Stop sent to ${o.office}.")
                                }
                            }) { Text("Stop") }
                        } else {
                            TextButton(onClick = {
                                admin.run("Resuming ${m.login} at ${o.office}") {
                                    said(Director.send(o, "resume", m.login) ?: "Resume sent to ${o.office}.")
                                }
                            }) { Text("Resume") }
                        }
                    }
                }
                Text("New IDs and passwords are made by the office Master.", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** This office's side: which Director it reports to, and whether to trust the Director's PC. */
@Composable
private fun OfficeSide(st: Director.State, fmt: SimpleDateFormat) {
    val admin = LocalAdmin.current
    // Keyed on the saved mailbox, so the field goes back to the saved value whenever that value
    // changes.
    var email by remember(st.directorEmail) { mutableStateOf(st.directorEmail) }
    var said by remember { mutableStateOf<String?>(null) }
    Text(
        "The Director sees this office's status and can approve or return outside mail and stop or resume IDs. New IDs and passwords stay with you.",
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "This PC's code: " + DeviceIdentity.shortForm(Net.deviceIdentity.fingerprint) + " (the Director checks it once).",
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.labelMedium,
    )
    // This is a warning only: Save stays enabled while the hub is null.
    if (Net.hub == null) {
        Text(
            "Start the " + AppData.profile.networkName.lowercase(Locale.ROOT) +
                " on this PC first: only the Master's PC reports to the Director.",
            color = MaterialTheme.colorScheme.error,
        )
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
        // Trimmed and cut to 120 characters on every keystroke. The field is marked as an error
        // only when it is non-blank and has no '@'.
        OutlinedTextField(
            email,
            { email = it.trim().take(120) },
            Modifier.width(360.dp),
            label = { Text("Director's mailbox") },
            isError = email.isNotBlank() && !email.contains('@'),
            singleLine = true,
        )
        // Needs an '@' and a value that differs from the saved mailbox, so saving the same address
        // again is not possible.
        Button(
            onClick = {
                admin.run("Reporting this office to the Director at $email") {
                    Director.setDirectorEmail(email)
                    // Set inside the admin.run block, so the message appears only if that block
                    // runs.
                    said = "Saved. The first status is on its way."
                }
            },
            Modifier.align(Alignment.CenterVertically),
            enabled = email.contains('@') && email != st.directorEmail,
        ) { Text("Save") }
        if (st.directorEmail.isNotBlank()) {
            OutlinedButton(
                onClick = {
                    admin.run("Stopping reports to the Director") {
                        // An empty mailbox is how reporting is switched off. The Stop button below
                        // appears only while a mailbox is saved.
                        Director.setDirectorEmail("")
                        said = "This office no longer reports to a Director."
                    }
                },
                Modifier.align(Alignment.CenterVertically),
            ) { Text("Stop reporting") }
        }
    }
    // This line appears only while a Director mailbox is saved.
    if (st.directorEmail.isNotBlank()) {
        Text(
            if (st.lastStatusAt > 0) {
                "Last status sent " + fmt.format(Date(st.lastStatusAt)) + "; the next goes within 20 hours."
            } else {
                "No status sent yet."
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // A non-blank pendingDirector holds the fingerprint of a Director PC that is waiting to be
    // trusted.
    if (st.pendingDirector.isNotBlank()) {
        Card(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(
                    "The Director's PC asks to be trusted: " + DeviceIdentity.shortForm(st.pendingDirector),
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Check this code with the Director by phone. Until you trust it, its requests are not applied.",
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        admin.run("Trusting the Director's PC") { Director.trustDirector() }
                    }) { Text("Trust") }
                    OutlinedButton(onClick = { Director.ignoreDirector() }) { Text("Ignore") }
                }
            }
        }
    }
    said?.let {
        CueOn(it)
        Text(it, color = MaterialTheme.colorScheme.primary)
    }
    DirectorLog(st, fmt)
}

@Composable
private fun DirectorLog(st: Director.State, fmt: SimpleDateFormat) {
    // With an empty log, nothing is drawn, not even the divider.
    if (st.log.isEmpty()) return
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Text("Director log", style = MaterialTheme.typography.titleSmall)
    // At most 30 log entries are shown.
    st.log.take(30).forEach {
        Text(fmt.format(Date(it.at)) + " · " + it.what, style = MaterialTheme.typography.bodySmall)
    }
}
