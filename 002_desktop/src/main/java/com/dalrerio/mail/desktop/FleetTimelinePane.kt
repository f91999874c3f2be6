/*
 * Shows each ship's recent news as one card per ship, built from the noon report and SOF
 * registers, laytime clocks, ETAs and the mail in vessel files. The pane runs items() off the UI
 * thread through produceState and reruns it when the pages, the register switch,
 * MarineDesk.version or Laytimes.version change. items() returns the lanes together with a map
 * from message key to message, so a mail row can hand its message to onRead. The period, kind and
 * group filters are plain UI state and are applied to the built lanes on each recomposition, so
 * changing a filter never rebuilds the data.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.EtaWatch
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.organise.FleetTimeline
import com.dalrerio.mail.core.organise.LaytimeClocks
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each ship's recent news on one timeline, newest first: noon reports and
 * SOFs from the registers, laytime clocks, ETAs and the mail in her file,
 * with her file one click away. Filters by period, kind and group.
 */
@Composable
fun FleetTimelinePane(
    pages: Map<String, ClientFiles.Page>,
    registerOn: Boolean,
    onRead: (MessageSummary) -> Unit,
    onOpenFile: (String) -> Unit,
) {
    // Remembered once per composition and only used on the UI thread; it uses the default locale
    // and time zone.
    val fmt = remember { SimpleDateFormat("d MMM HH:mm") }
    // Period in days; 0 means no lower bound.
    var days by remember { mutableStateOf(30) }
    // An empty string means every group is shown.
    var group by remember { mutableStateOf("") }
    // Every kind starts switched on.
    var kinds by remember {
        mutableStateOf(FleetTimeline.Kind.entries.toSet())
    }
    // Built off the UI thread, rebuilt when the pages or the register
    // versions change.
    val built by produceState<Pair<List<FleetTimeline.Lane>, Map<String, MessageSummary>>?>(
        null, pages, registerOn, MarineDesk.version, Laytimes.version,
    ) {
        // Null stays the loading state until this finishes; if items() throws, an empty pair is
        // used instead, so the pane shows its empty message rather than spinning forever.
        value = withContext(Dispatchers.Default) { runCatching { items(pages, registerOn) }.getOrNull() }
            ?: (emptyList<FleetTimeline.Lane>() to emptyMap<String, MessageSummary>())
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Fleet timeline", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Each ship's news, newest first: noon reports and SOFs from the registers, laytime clocks, ETAs and the mail in her file.",
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(7 to "7 days", 30 to "30 days", 90 to "90 days", 0 to "All").forEach { (d, l) ->
                FilterChip(selected = days == d, onClick = { days = d }, label = { Text(l) })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (k in FleetTimeline.Kind.entries) {
                val on = k in kinds
                FilterChip(
                    selected = on,
                    onClick = { kinds = if (k in kinds) kinds - k else kinds + k },
                    label = { Text(k.label) },
                )
            }
        }
        // Copied to a local so the null check smart-casts; the delegated property cannot be.
        val b = built
        if (b == null) {
            CircularProgressIndicator(Modifier.padding(16.dp))
            // Leaves the Column early, so neither the group chips nor any lanes are drawn while
            // loading.
            return@Column
        }
        val now = System.currentTimeMillis()
        // Int times Long gives a Long, so for example 90 days is now minus 7,776,000,000 ms
        // without overflow.
        val since = if (days == 0) 0L else now - days * 86_400_000L
        // Cut by period and kinds first, then by the group scope.
        val mapped = b.first.map { lane ->
            lane.copy(items = lane.items.filter { it.at >= since && it.kind in kinds })
        }
        // Lanes emptied by the period or kind cut are dropped; the group test uses the lane's own
        // group.
        val lanes = mapped.filter {
            it.items.isNotEmpty() && (group.isBlank() || it.group == group)
        }
        // Groups come from the unfiltered lanes, so a group's chip stays even when the current
        // period or kinds leave it empty.
        val groups = FleetTimeline.groups(b.first)
        if (groups.isNotEmpty()) {
            FlowRow(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Selecting All resets the group to the empty string, which matches the isBlank
                // test above.
                FilterChip(selected = group.isBlank(), onClick = { group = "" }, label = { Text("All") })
                for (g in groups) {
                    FilterChip(selected = group == g, onClick = { group = g }, label = { Text(g) })
                }
            }
        }
        if (lanes.isEmpty()) {
            Text(
                "Nothing for these ships in this period. Ships come from the ship files and the vessel names in the noon reports and SOFs.",
                Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyMedium,
            )
        }
        for (lane in lanes) {
            Card(Modifier.fillMaxWidth().padding(vertical = 6.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank group adds nothing; otherwise the name reads like "Vessel  ·
                        // Group".
                        Text(lane.vessel + if (lane.group.isBlank()) "" else "  ·  ${lane.group}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        // Open appears only on lanes that carry a file id.
                        lane.fileId?.let { id -> TextButton(onClick = { onOpenFile(id) }) { Text("Open") } }
                    }
                    for (item in lane.items) {
                        // In items() only MAIL entries set ref, so other rows find no message and
                        // stay unclickable.
                        val msg = b.second[item.ref]
                        Row(
                            Modifier.fillMaxWidth()
                                .let { if (msg != null) it.clickable { onRead(msg) } else it }
                                .padding(vertical = 2.dp),
                        ) {
                            // Fixed widths keep the time and kind columns lined up across rows.
                            Text(fmt.format(Date(item.at)), Modifier.width(110.dp), style = MaterialTheme.typography.labelSmall)
                            Text(item.kind.label, Modifier.width(100.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                            Text(item.text, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gathers the timeline items from the registers, the laytime clocks and the
 * ship files, and the mail they point at, keyed by message key.
 */
private fun items(
    pages: Map<String, ClientFiles.Page>,
    registerOn: Boolean,
): Pair<List<FleetTimeline.Lane>, Map<String, MessageSummary>> {
    // The ship zone is used both for noon report times and for ETA parsing below.
    val zone = Organiser.shipZone()
    val files = Files.store.all()
    val out = ArrayList<FleetTimeline.Item>()
    val mail = HashMap<String, MessageSummary>()
    // Noon reports and SOFs are read only when the register is on.
    if (registerOn) {
        for (e in MarineDesk.noon()) {
            val r = MarineDesk.row(e)
            // Blank parts are dropped. For example, position "12N 045E", speed "11.5" and a blank
            // ETA give "12N 045E · 11.5 kn"; if all three are blank, the text is "Noon report".
            out.add(
                FleetTimeline.Item(
                    r.vessel,
                    FleetTimeline.noonAt(r.date, e.at, zone),
                    FleetTimeline.Kind.NOON,
                    listOf(
                        r.position,
                        r.speed.takeIf { it.isNotBlank() }?.let { "$it kn" },
                        r.eta.takeIf { it.isNotBlank() }?.let { "ETA $it" },
                    ).filter { !it.isNullOrBlank() }.joinToString(" · ").ifEmpty { "Noon report" },
                ),
            )
        }
        for (s in MarineDesk.sofs()) {
            // The SOF is placed at its first event's start, or at s.at when it has no events.
            val first = s.events.firstOrNull()
            out.add(
                FleetTimeline.Item(s.vessel, first?.start ?: s.at, FleetTimeline.Kind.SOF,
                    "SOF" + (if (s.port.isNotBlank()) " ${s.port}" else "") + ": ${s.events.size} events"),
            )
        }
    }
    val now = System.currentTimeMillis()
    // Laytime items name no vessel; each carries only its clock's fileId. The time used is NOR
    // tendered.
    if (Laytimes.on()) {
        for (c in Laytimes.store.all()) {
            val st = LaytimeClocks.status(c, now)
            out.add(
                FleetTimeline.Item("", c.norTendered, FleetTimeline.Kind.LAYTIME,
                    String.format("%s: %s, %.0f%% used", c.port, st.state.label, st.used * 100),
                    fileId = c.fileId),
            )
        }
    }
    // ETAs only where the plan allows commitments.
    val eta = runCatching {
        // A throw from the plan check counts as not allowed, so ETAs are simply left out.
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.COMMITMENTS)
    }.getOrDefault(false)
    // Only pages whose entry is a vessel file contribute ETAs and mail.
    for (p in pages.values.filter { it.entry.kind == FileEntry.Kind.VESSEL }) {
        // ETAs are read from at most the first 100 mails of the file. A failure skips ETAs for
        // this file only.
        if (eta) for (e in runCatching { EtaWatch.latest(
            EtaWatch.etas(p.mail.take(100).map { it.first to Files.textOf(it.first) }, zone),
        ) }.getOrDefault(emptyList())) {
            out.add(FleetTimeline.Item("", e.at, FleetTimeline.Kind.ETA, "${e.place} (said by ${e.from})", fileId = p.entry.id))
        }
        // Only the first 15 mails per file become items. The map is keyed by Files.keyOf, so the
        // same message under two files keeps one entry.
        for ((m, _) in p.mail.take(15)) {
            val key = Files.keyOf(m)
            mail[key] = m
            out.add(
                FleetTimeline.Item("", m.date, FleetTimeline.Kind.MAIL,
                    "${if (Files.isOurs(m)) "To " + m.recipients.firstOrNull().orEmpty() else m.from}: ${m.subject.ifBlank { "(no subject)" }}",
                    ref = key, fileId = p.entry.id),
            )
        }
    }
    // The lanes are capped at 40 items each through perLane. The mail map is returned so the pane
    // can resolve item refs.
    return FleetTimeline.lanes(out, files, perLane = 40) to mail
}
