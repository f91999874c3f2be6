/*
 * Draws the office dashboard for the remote PCs that send daily statuses. It shows PCs waiting to
 * be trusted, the known vessels or sites grouped into cards, and buttons that push the blocklist
 * or templates. FleetScreen re-reads Fleet only when Fleet.version changes, then hands each row to
 * VesselCard with one shared clock and date format. Stat lays out the small label-over-value
 * blocks inside each card. Trust, ignore and regroup actions go through LocalAdmin.current.run
 * with a description, while the push buttons call Fleet.pushToShips directly and show the count it
 * returns.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.dalrerio.mail.core.net.FleetBoard
import com.dalrerio.mail.core.plan.ClientWords
import com.dalrerio.mail.core.text.Words

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The fleet dashboard, office side: PCs asking to be trusted, one card per
 * vessel or site with its last status, and the buttons that send the company
 * blocklist and templates out.
 */
@Composable
fun FleetScreen() {
    val admin = LocalAdmin.current
    // Everything read from Fleet is re-read whenever its version changes.
    val version by Fleet.version.collectAsState()
    // Fleet.state is captured once per version. A change inside Fleet that does not bump version
    // leaves this screen on the old snapshot.
    val state = remember(version) { Fleet.state }
    val listed = remember(version) { Fleet.listed() }
    // Remembered with no key, so one formatter serves every card. The pattern gives the day
    // without a leading zero, an abbreviated month name, a four-digit year and 24-hour time, in
    // the default locale and time zone.
    val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
    // Not remembered, so it is read fresh on each recomposition. The grouping below is keyed on it
    // and recomputes whenever recomposition lands on a new millisecond.
    val now = System.currentTimeMillis()  // one clock for the whole screen
    // Holds the last push result across recompositions; null keeps the note hidden.
    var pushNote by remember { mutableStateOf<String?>(null) }
    // Vessel or site wording, taken from the client's profile.
    val words = remember { ClientWords.of(AppData.profile) }
    val unit = if (words.shipping) "vessel" else "branch or site"
    val officeKeeper = if (words.shipping) "Master" else "site's administrator"

    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle(words.dashboard)
        // The first account's address names the mailbox; with no accounts the generic wording is
        // used.
        Text(
            "Each $unit's Eagle Mail sends a signed status once a day to ${
                Accounts.all().firstOrNull()?.email ?: "this office's mailbox"
            }. ${
                if (words.shipping) "Nothing here needs the ship's link: the office reads its own mailbox."
                else "The head office reads it from its own mailbox."
            }",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "This office PC: ${DeviceIdentity.shortForm(Net.deviceIdentity.fingerprint)}. The $officeKeeper checks this when trusting the office's updates.",
            style = MaterialTheme.typography.labelMedium,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(12.dp))

        // Statuses from PCs that are not trusted yet wait here for a decision.
        if (state.pending.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                ),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        if (words.shipping) "Vessels asking to be trusted"
                        else "Branches and sites asking to be trusted",
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Check the fingerprint with the $officeKeeper (it is on the ${
                            if (words.shipping) "ship's" else "site's"
                        } Hub page), then trust it. Until then its statuses do not count and no updates go to it.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Pending is a map, and its values are sorted by lower-cased name so the list
                    // order does not depend on map order or on case.
                    for (p in state.pending.values.sortedBy { it.vessel.lowercase() }) {
                        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A blank name shows as "(no name)". The IMO suffix is left off
                                // when FleetBoard.isSite says the number marks a site.
                                Text(
                                    "${p.vessel.ifBlank { "(no name)" }}${if (FleetBoard.isSite(p.imo)) "" else " · IMO ${p.imo}"}",
                                    fontWeight = FontWeight.Medium,
                                )
                                // The "not in the fleet list" tag appears only in shipping mode,
                                // and only when no listed entry has the same IMO as this pending
                                // PC.
                                Text(
                                    "${DeviceIdentity.shortForm(p.fingerprint)} · status of ${fmt.format(Date(p.at))}${if (words.shipping && listed.none { it.imo == p.imo }) " · not in the fleet list" else ""}",
                                    style = MaterialTheme.typography.bodySmall,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                            // Trusting is done by fingerprint. The description passed to admin.run
                            // uses the raw name, even when it is blank.
                            Button(onClick = { admin.run("Trusting the PC of ${p.vessel}${if (FleetBoard.isSite(p.imo)) "" else " (IMO ${p.imo})"}") { Fleet.trust(p.fingerprint) } }) { Text(if (words.shipping) "Trust this vessel's PC" else "Trust this PC") }
                            OutlinedButton(onClick = { admin.run("Ignoring a PC claiming to be ${p.vessel}") { Fleet.forget(p.fingerprint) } }) { Text("Ignore") }
                        }
                    }
                }
            }
        }

        // Local rows first; with none and no hub, the rows the office PC last sent.
        val rows = remember(version) { Fleet.rows() }
        // The relayed rows are a fallback, fetched only when there are no local rows and no hub.
        // Net.hub is read inside remember(version), so a hub change alone does not refresh this.
        val relayed = remember(version) { if (rows.isEmpty() && Net.hub == null) Company.fleetRows() else emptyList() }
        val shown = if (rows.isNotEmpty()) rows else relayed
        if (shown.isEmpty()) {
            // The hint differs by mode: fleet lists are edited here, while sites must name this
            // office's email on their own PC.
            val addTo = if (words.shipping) {
                "Add them to the fleet list under Setup and profile; their statuses appear here once trusted."
            } else {
                "On each site's PC, put this office's email under Setup and profile, Head office email for the daily status; the site appears here once trusted."
            }
            Text(
                "No ${if (words.shipping) "vessels" else "branches or sites"} yet. $addTo",
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        // The caption marks rows that came from the office PC rather than from local statuses.
        if (relayed.isNotEmpty()) {
            Text(
                "As the office PC last sent it over the ${AppData.profile.networkName.lowercase()}.",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // No header when the only group is the catch-all "Other vessels".
        val groups = remember(shown, now) { FleetBoard.grouped(shown, now) }
        for ((group, members) in groups) {
            // Example: with a single group named "Other vessels" no header is drawn. With a single
            // group "Tankers", or with any two groups, each group gets a header.
            if (groups.size > 1 || group != "Other vessels") {
                // Example: 5 members, 2 of which need attention at now, give the header "Tankers
                // (5, 2 to look at)".
                val bad = members.count { it.attention(now) }
                val note = if (bad > 0) ", $bad to look at" else ""
                Text(
                    "$group (${members.size}$note)",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            // Cards can be regrouped only when they come from local rows; relayed rows get no
            // group button.
            for (row in members) VesselCard(row, now, fmt, editable = rows.isNotEmpty(), shipping = words.shipping)
        }

        HorizontalDivider(Modifier.padding(vertical = 8.dp))

        // Send the company blocklist or templates to every trusted vessel or site now.
        Text(
            if (words.shipping) "Updates to ships" else "Updates to branches and sites",
            style = MaterialTheme.typography.titleSmall,
        )
        // A lastPushAt of 0 means no push is recorded, so the sentence ends without a time.
        Text(
            "The company blocklist and templates go to every trusted ${
                if (words.shipping) "vessel's Master" else "site's main"
            } mailbox whenever they change${
                if (state.lastPushAt > 0) "; last sent ${fmt.format(Date(state.lastPushAt))}." else "."
            }",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each press replaces the note with the count that pushToShips returns for that kind.
            OutlinedButton(onClick = {
                val n = Fleet.pushToShips("blocklist")
                pushNote = "Sent to $n ${if (words.shipping) "vessel(s)" else "site(s)"}."
            }) { Text("Send the block list now") }
            OutlinedButton(onClick = {
                val n = Fleet.pushToShips("templates")
                pushNote = "Sent to $n ${if (words.shipping) "vessel(s)" else "site(s)"}."
            }) { Text("Send the templates now") }
        }
        // The note stays until the screen leaves composition, because pushNote is remembered here.
        pushNote?.let {
            CueOn(it)
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Draws one row's card. It is clean only when the row is not stale and has no problems; any other
 * case uses the error container colour. The editable flag decides whether the group button
 * appears.
 */
@Composable
private fun VesselCard(row: FleetBoard.Row, now: Long, fmt: SimpleDateFormat, editable: Boolean, shipping: Boolean = true) {
    val admin = LocalAdmin.current
    val stale = row.stale(now)
    val clean = !stale && row.problems.isEmpty()
    // The group being edited stays local until saved.
    var editing by remember(row.imo) { mutableStateOf(false) }
    // Keyed on both the IMO and the group. After a save changes row.group, the draft is reseeded
    // from the stored value.
    var groupDraft by remember(row.imo, row.group) { mutableStateOf(row.group) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = if (clean) CardDefaults.cardColors() else CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${row.name}${if (FleetBoard.isSite(row.imo)) "" else " · IMO ${row.imo}"}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text(
                    when {
                        // An at of 0 means no status has ever arrived; it is also shown in the
                        // error colour.
                        row.at == 0L -> "no status yet"
                        // Whole days come from integer division by 86,400,000 ms. For example,
                        // 200,000,000 ms since the last status gives 2 days.
                        stale -> "last status ${Words.n((now - row.at) / 86_400_000L, "day")} ago"
                        else -> "status ${fmt.format(Date(row.at))}"
                    },
                    color = if (row.at == 0L || stale) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Toggles the editor. The button label shows the current group, or "Group…" when
                // the group is blank.
                if (editable) TextButton(onClick = { editing = !editing }) {
                    Text(row.group.ifBlank { "Group…" })
                }
            }
            if (editing) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = groupDraft,
                        onValueChange = { groupDraft = it.take(40) },
                        singleLine = true,
                        modifier = Modifier.width(320.dp),
                        label = { Text(if (shipping) "Group (a client, a trade); blank for none" else "Group (a region, a division); blank for none") },
                    )
                    // The editor is closed inside the block handed to admin.run, together with
                    // setGroup, not directly in onClick.
                    Button(onClick = {
                        admin.run("Grouping ${row.name} on the ${if (shipping) "fleet" else "branches"} dashboard") {
                            Fleet.setGroup(row.imo, groupDraft)
                            editing = false
                        }
                    }) { Text("Save") }
                }
            }
            // The status values are read only once a status exists.
            if (row.at > 0L) {
                val v = row.values
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Missing counts show as "0", missing text as empty, and a blank standby as
                    // "none".
                    Stat(if (shipping) "On board" else "On the network", "${v["online"] ?: "0"} of ${v["ids"] ?: "0"} online")
                    Stat("Mail waiting", "${v["queued"] ?: "0"} queued · ${v["waitingOutside"] ?: "0"} for approval")
                    Stat("App", v["app"] ?: "")
                    Stat("Standby", (v["standby"] ?: "").ifBlank { "none" })
                }
                Text("Lists: ${v["lists"] ?: ""}", style = MaterialTheme.typography.bodySmall)
                // Only the first 16 characters of the chain head are shown.
                Text(
                    "Records chain head: ${(v["recordsHead"] ?: "").take(16)} · ${if (shipping) "Master's" else "Main"} mailbox: ${v["masterEmail"] ?: ""}",
                    style = MaterialTheme.typography.labelSmall,
                    fontFamily = FontFamily.Monospace,
                )
                for (problem in row.problems) {
                    Text(problem, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // A missing or blank master mailbox both fall back to searching by the row name.
                // The search preset is set first, then Alerts.clicked is set to the inbox's ALL
                // place.
                TextButton(onClick = {
                    // Search by the master mailbox, or by name when there is none.
                    MailSearch.preset.value = v["masterEmail"]?.ifBlank { null } ?: row.name
                    Alerts.clicked.value = Alerts.Go(Section.INBOX, Place.ALL)
                }) { Text(if (shipping) "Mail with this vessel" else "Mail with this site") }
            } else {
                Text(
                    if (shipping) {
                        "Set the office email (${Accounts.all().firstOrNull()?.email ?: "this mailbox"}) in the vessel's setup record, under Office email for the daily status."
                    } else {
                        "Set the head office email (${Accounts.all().firstOrNull()?.email ?: "this mailbox"}) in the site's setup record, under Head office email for the daily status."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Every Stat has a fixed 220 dp width, so the columns in a row line up across cards. The label
 * sits above the value in the muted variant colour.
 */
@Composable
fun Stat(label: String, value: String) {
    Column(Modifier.width(220.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}
