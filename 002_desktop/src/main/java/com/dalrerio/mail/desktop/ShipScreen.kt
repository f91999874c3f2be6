/*
 * Compose screen for the reporting desk: it adjusts a stored clock offset, manages the people who
 * send, saves usual recipients per report, and fills in one report form that becomes a Draft
 * passed to onCompose. Lasting data lives in ShipDesk, and the screen reads it through snapshots
 * keyed on a local version counter. Each write to ShipDesk is followed by version++ so those
 * snapshots are read again. Choices that only matter while the screen is open stay in remember
 * state. The final button checks required fields, stores the values, and builds the subject and
 * body from the same timestamp.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.ClientWords
import com.dalrerio.mail.vessel.FieldKind
import com.dalrerio.mail.vessel.Positions
import com.dalrerio.mail.vessel.Ranks
import com.dalrerio.mail.vessel.ShipReports
import com.dalrerio.mail.vessel.ShipTime
import com.dalrerio.mail.vessel.SiteReports

/**
 * The reporting desk: the local clock, who sends, who gets each report,
 * and filling in a report. The finished report opens in the mail composer
 * for the operator to check and send; nothing here sends mail by itself.
 */
@Composable
fun ShipScreen(onCompose: (Draft) -> Unit) {
    // Bumping this counter invalidates every remember(version) below. Without it, st, vessel and
    // the recipient fields would keep showing the data from before a save.
    var version by remember { mutableStateOf(0) }
    val st = remember(version) { ShipDesk.state }
    val vessel = remember(version) { ShipDesk.vessel() }
    // The sender being edited; null hides the edit card. Add a person puts an unsaved Sender here,
    // so it exists only in this state until Save.
    var editing by remember { mutableStateOf<ShipDesk.Sender?>(null) }
    val w = remember { ClientWords.of(AppData.profile) }
    // Which menus this client sees: ships their own reports with ranks,
    // sites their own with positions. One rule, two menus.
    val forms = remember { if (w.shipping) ShipReports.ALL else SiteReports.ALL }
    // Rank chips for senders come from this list, and titles.first() seeds a new person's rank, so
    // the list must not be empty or first() throws.
    val titles = remember { if (w.shipping) Ranks.ALL else Positions.ALL }

    // forms.first() also needs a non-empty menu.
    var report by remember { mutableStateOf(forms.first()) }
    // Null means no explicit choice. The chip row and the compose step then fall back to the first
    // sender.
    var senderId by remember { mutableStateOf<String?>(null) }
    // Re-seeded whenever the chosen report changes.
    val values = remember(report.id) {
        // The key is report.id and not version, so saving a sender or nudging the clock keeps what
        // was typed. The vessel passed to startValues is the one current when the report was
        // chosen.
        mutableStateMapOf<String, String>().apply { putAll(ShipReports.startValues(report, vessel)) }
    }
    // Labels that failed the last check. They drive both the red Fill in line and the isError flag
    // on fields whose label matches. Switching report clears them.
    var missing by remember { mutableStateOf(emptyList<String>()) }

    Column(modifier = androidx.compose.ui.Modifier.verticalScroll(rememberScrollState())) {
        PageTitle(w.placePage)
        // When no name is set, a hint for the current mode takes its place. The IMO part appears
        // only when it is non-blank, and the zone text comes from st.zoneMinutes.
        Text(
            "${vessel.displayName.ifBlank { if (w.shipping) "Vessel name not set (Setup and profile)" else "Site name not set (Setup and profile)" }}" +
                (if (vessel.imo.isNotBlank()) " · IMO ${vessel.imo}" else "") +
                " · ${w.localTime.lowercase()} ${ShipTime.zone(st.zoneMinutes)}",
            style = MaterialTheme.typography.bodySmall,
        )

        // Nudge the local clock offset in half-hour and hour steps.
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("${w.localTime}:", modifier = Modifier.align(androidx.compose.ui.Alignment.CenterVertically))
            for (d in listOf(-60, -30, 30, 60)) {
                TextButton({
                    // The offset is clamped to -720..840 minutes. For example, from 810, +60 gives
                    // 870, which is held at 840. A new state copy is stored, then version++
                    // re-reads it.
                    ShipDesk.state = st.copy(zoneMinutes = (st.zoneMinutes + d).coerceIn(-12 * 60, 14 * 60))
                    version++
                }) { Text(if (d > 0) "+$d min" else "$d min") }
            }
        }

        HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(vertical = 8.dp))
        Text("Who sends", style = MaterialTheme.typography.titleMedium)
        Text(
            if (w.shipping) "Each person sends from the ship's mailbox under their rank and signature."
            else "Each person sends from the site's mailbox under their position and signature.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (st.senders.isEmpty()) Text("No one added yet.")
        st.senders.forEach { p ->
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // Blank parts are dropped before joining, so a person with only a name shows just
                // the name, with no dangling dash.
                Text(listOf(p.rank, p.name).filter { it.isNotBlank() }.joinToString(" — "), modifier = androidx.compose.ui.Modifier.weight(1f))
                TextButton({ editing = p }) { Text("Edit") }
                // Removing the chosen sender resets senderId, so the selection falls back to the
                // first remaining person rather than pointing at a missing id.
                TextButton({ ShipDesk.removeSender(p.id); if (senderId == p.id) senderId = null; version++ }) { Text("Remove") }
            }
        }
        // A fresh random id gives the edit card fresh remember(e.id) fields. The first title is
        // the starting rank.
        OutlinedButton({ editing = ShipDesk.Sender(java.util.UUID.randomUUID().toString(), titles.first()) }) { Text("Add a person") }
        editing?.let { e ->
            var rank by remember(e.id) { mutableStateOf(e.rank) }
            var name by remember(e.id) { mutableStateOf(e.name) }
            var sig by remember(e.id) { mutableStateOf(e.signature) }
            Card(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(vertical = 6.dp),
            ) {
                Column(modifier = androidx.compose.ui.Modifier.padding(12.dp)) {
                    androidx.compose.foundation.layout.FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        titles.forEach { t ->
                            FilterChip(selected = rank == t, onClick = { rank = t }, label = { Text(t) })
                        }
                    }
                    // In site mode the position can also be typed freely, up to 40 characters. In
                    // shipping mode the chips are the only way to set the rank.
                    if (!w.shipping) {
                        OutlinedTextField(rank, { rank = it.take(40) }, androidx.compose.ui.Modifier.width(360.dp), singleLine = true, label = { Text("Position title") })
                    }
                    OutlinedTextField(name, { name = it.take(60) }, androidx.compose.ui.Modifier.width(360.dp), singleLine = true, label = { Text("Name") })
                    OutlinedTextField(sig, { sig = it.take(400) }, androidx.compose.ui.Modifier.fillMaxWidth(), label = { Text("Signature") }, minLines = 3)
                    androidx.compose.foundation.layout.FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Save stays disabled while the rank is blank. Name and signature are
                        // trimmed, but the rank is stored as chosen or typed.
                        Button({ ShipDesk.saveSender(e.copy(rank = rank, name = name.trim(), signature = sig.trim())); editing = null; version++ }, enabled = rank.isNotBlank()) { Text("Save") }
                        TextButton({ editing = null }) { Text("Cancel") }
                    }
                }
            }
        }

        HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(vertical = 8.dp))
        Text("Who gets each report", style = MaterialTheme.typography.titleMedium)
        Text("Save the usual recipients so a report goes out in one click.", style = MaterialTheme.typography.bodySmall)
        forms.forEach { f ->
            val cur = st.lists.firstOrNull { it.reportId == f.id }
            // These fields are keyed on version too. After any write, including a save on another
            // row or a clock change, every row reloads from the stored list and unsaved text in
            // them is dropped.
            var to by remember(f.id, version) { mutableStateOf(cur?.to ?: "") }
            var cc by remember(f.id, version) { mutableStateOf(cur?.cc ?: "") }
            androidx.compose.foundation.layout.FlowRow(
                modifier = androidx.compose.ui.Modifier.padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(f.title, modifier = androidx.compose.ui.Modifier.width(200.dp).align(androidx.compose.ui.Alignment.CenterVertically))
                OutlinedTextField(to, { to = it.take(500) }, androidx.compose.ui.Modifier.width(300.dp), singleLine = true, label = { Text("To") })
                OutlinedTextField(cc, { cc = it.take(500) }, androidx.compose.ui.Modifier.width(240.dp), singleLine = true, label = { Text("Cc") })
                // The button is enabled only while the typed text differs from what is stored.
                // Trimmed values are saved.
                TextButton({ ShipDesk.saveList(ShipDesk.Recipients(f.id, to.trim(), cc.trim())); version++ }, androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.CenterVertically), enabled = to != (cur?.to ?: "") || cc != (cur?.cc ?: "")) { Text("Save") }
            }
        }

        HorizontalDivider(modifier = androidx.compose.ui.Modifier.padding(vertical = 8.dp))
        Text("Write a report", style = MaterialTheme.typography.titleMedium)
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            forms.forEach { f ->
                FilterChip(
                    selected = report.id == f.id,
                    onClick = { report = f; missing = emptyList() },
                    label = { Text(f.title) },
                )
            }
        }
        Text(report.blurb, style = MaterialTheme.typography.bodySmall)
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each field's kind sets its limits. LINES fields take up to 2000 characters over
            // several lines in a wider box; other fields take 200 characters on one line.
            report.fields.forEach { f ->
                val v = values[f.id].orEmpty()
                // A required field gets an asterisk, and its error flag is set by matching its
                // label against missing.
                OutlinedTextField(
                    value = v,
                    onValueChange = { values[f.id] = it.take(if (f.kind == FieldKind.LINES) 2000 else 200) },
                    modifier = androidx.compose.ui.Modifier.width(if (f.kind == FieldKind.LINES) 520.dp else 250.dp),
                    singleLine = f.kind != FieldKind.LINES,
                    label = { Text(f.label + if (f.required) " *" else "") },
                    placeholder = { if (f.hint.isNotBlank()) Text(f.hint) },
                    isError = missing.contains(f.label),
                )
            }
        }
        if (st.senders.isNotEmpty()) {
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("Sent by:", modifier = androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.CenterVertically))
                // The highlighted chip is senderId, or the first sender while none is picked. This
                // mirrors the fallback used when composing.
                st.senders.forEach { p ->
                    FilterChip(
                        selected = (senderId ?: st.senders.first().id) == p.id,
                        onClick = { senderId = p.id },
                        label = { Text(p.rank) },
                    )
                }
            }
        }
        if (missing.isNotEmpty()) {
            Text("Fill in: " + missing.joinToString(", "), color = MaterialTheme.colorScheme.error)
        }
        // The button is always enabled. Validation happens on click, and missing is replaced each
        // time, so fixed fields lose their error flag on the next press.
        Button(
            onClick = {
                val miss = ShipReports.missing(report, values)
                missing = miss
                if (miss.isEmpty()) {
                    // One timestamp feeds both subject and body so they agree.
                    val now = System.currentTimeMillis()
                    // The chosen id is looked up in vessel.personas, not in st.senders. If nothing
                    // matches, sender is null and passed on as null.
                    val sender = vessel.personas.firstOrNull { it.id == (senderId ?: st.senders.firstOrNull()?.id) }
                    // With no saved list for this report, To and Cc are left empty for the
                    // operator to fill in.
                    val list = vessel.listFor(report.id)
                    // Values are stored before the version bump. Because values is keyed on
                    // report.id only, the form keeps its contents after composing.
                    ShipDesk.keepValues(report.id, values.toMap())
                    version++
                    onCompose(
                        Draft(
                            to = list?.to.orEmpty(),
                            cc = list?.cc.orEmpty(),
                            subject = ShipReports.subject(report, vessel, now),
                            body = if (w.shipping) ShipReports.body(report, vessel, values.toMap(), now, sender)
                                else ShipReports.body(report, vessel, values.toMap(), now, sender, "Site", AppData.profile.mainAdmin),
                        )
                    )
                }
            },
            modifier = androidx.compose.ui.Modifier.padding(vertical = 8.dp),
        ) { Text("Open it in the mail, ready to send") }
        Text(
            "The mail opens for you to check and send; nothing is sent from here.",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
