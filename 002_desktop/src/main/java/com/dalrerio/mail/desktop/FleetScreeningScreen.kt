/*
 * Screens one chosen kind of report across every listed vessel, or every branch and site on land,
 * and shows the flags and per-entry readings that come back. The user picks a report kind, can
 * give each entry a sender address or pasted text, then starts a run. The run goes to
 * FleetScreeningRunner in a coroutine. The kind, result, message and busy states are passed to it
 * as holder objects rather than values, so it can write to the same state this screen reads.
 * Sender edits are written both to a local map and to FleetScreening, while pasted text stays only
 * in memory.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalrerio.mail.core.net.FleetBoard
import com.dalrerio.mail.core.plan.ClientWords
import com.dalrerio.mail.core.plan.SetupPages
import com.dalrerio.mail.vessel.FleetResult
import com.dalrerio.mail.vessel.ReportKind
import com.dalrerio.mail.vessel.ScreenSeverity

import kotlinx.coroutines.launch

/** Screens the same kind of report across vessels, or across branches and
 *  sites, and lists what to check. */
@Composable
fun FleetScreeningScreen() {
    val scope = rememberCoroutineScope()
    // Built once for the life of this screen, so a profile change made while the screen is showing
    // does not reach it.
    val terms = remember { ClientWords.of(AppData.profile) }
    val kinds = remember { ReportKind.forShipping(terms.shipping) }
    // The first kind is the starting choice, which needs the kinds list to hold at least one
    // entry. The holder is kept apart from the kind delegate below so that it can be passed to the
    // runner.
    val kindState = remember { mutableStateOf(kinds.first()) }
    var kind by kindState

    // The screened list. At sea it is the fleet list; on land it is the named
    // sites followed by the fleet board's rows, one entry per code.
    var siteVersion by remember { mutableStateOf(0) }
    // siteVersion is the recompute key: adding or removing a site bumps it, which rebuilds this
    // list.
    val vessels = remember(siteVersion) {
        if (terms.shipping) Fleet.listed()
        else (FleetScreening.namedSites() + Fleet.rows().map {
            // Fleet board rows become lines with an empty third field. distinctBy keeps the first
            // line for each code, so a named site wins over a board row with the same code.
            SetupPages.VesselLine(it.name, it.imo, "")
        }).distinctBy { it.imo }
    }
    var newSite by remember { mutableStateOf("") }
    var newFrom by remember { mutableStateOf("") }

    // Seeded once from the stored senders. After that, each edit below writes both to this map and
    // to FleetScreening, so the two stay in step.
    val senders = remember {
        mutableStateMapOf<String, String>().apply { putAll(FleetScreening.senders()) }
    }
    // Pasted text is keyed by the same code as senders. It is never stored elsewhere, and the
    // Clear button empties it.
    val pasted = remember { mutableStateMapOf<String, String>() }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val resultState = remember { mutableStateOf<FleetResult?>(null) }
    var result by resultState
    // Empty when there is nothing to say.
    val messageState = remember { mutableStateOf("") }
    var message by messageState

    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle(terms.reportsCheck)
        Text(
            "Reads the same kind of report from each " +
                (if (terms.shipping) "vessel" else "branch or site") +
                " and flags the differences, figures that do not tally and" +
                " anything overdue. These are things to check, not verdicts.",
            style = MaterialTheme.typography.bodySmall,
        )
        Ai.claudeBlock()?.let {
            Text(it, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error)
        }

        Text("What are you screening?", style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            kinds.forEach { k ->
                FilterChip(selected = kind == k, onClick = { kind = k },
                    label = { Text(k.label) })
            }
        }
        Text(kind.blurb, style = MaterialTheme.typography.bodySmall)

        if (vessels.isEmpty()) {
            Text(
                if (terms.shipping)
                    "No vessels yet. Add them to the fleet list under Setup and profile."
                else
                    "No branches or sites yet. Add each one below with the address its reports come from.",
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }

        if (!terms.shipping) {
            FlowRow(Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(newSite, { newSite = it.take(60) },
                    label = { Text("Branch or site") },
                    singleLine = true, modifier = Modifier.width(240.dp))
                OutlinedTextField(newFrom, { newFrom = it.take(120) },
                    label = { Text("Reports come from (optional)") },
                    singleLine = true, modifier = Modifier.width(300.dp))
                // The sender is recorded locally only when addSite returns a non-empty code and an
                // address was typed. Both fields are then reset, and the version bump rebuilds the
                // list.
                OutlinedButton(
                    enabled = newSite.isNotBlank(),
                    modifier = Modifier.align(Alignment.CenterVertically),
                    onClick = {
                        val code = FleetScreening.addSite(newSite, newFrom)
                        if (code.isNotEmpty() && newFrom.isNotBlank())
                            senders[code] = newFrom.trim()
                        newSite = ""; newFrom = ""; siteVersion++
                    }) { Text("Add") }
            }
        }

        vessels.forEach { v ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Site codes get no IMO suffix, so a site reads as its bare name, while a
                        // vessel reads as "name · IMO number".
                        Text(
                            v.name + if (FleetBoard.isSite(v.imo)) "" else " · IMO ${v.imo}",
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.weight(1f))
                        // Remove appears only on land and only for named sites. Rows that come
                        // from the fleet board cannot be removed here.
                        if (!terms.shipping &&
                            FleetScreening.namedSites().any { it.imo == v.imo }) {
                            TextButton(onClick = {
                                FleetScreening.removeSite(v.imo)
                                senders.remove(v.imo); siteVersion++
                            }) { Text("Remove") }
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // On each keystroke the field keeps the trimmed text, capped at 120
                        // characters. setSender is given the text as typed.
                        OutlinedTextField(
                            value = senders[v.imo] ?: "",
                            onValueChange = {
                                senders[v.imo] = it.trim().take(120)
                                FleetScreening.setSender(v.imo, it)
                            },
                            label = { Text("Reports come from") },
                            singleLine = true,
                            modifier = Modifier.width(320.dp))
                        OutlinedTextField(
                            value = pasted[v.imo] ?: "",
                            onValueChange = { pasted[v.imo] = it.take(20000) },
                            label = { Text("Or paste the report text") },
                            modifier = Modifier.width(420.dp),
                            maxLines = 4)
                    }
                }
            }
        }

        FlowRow(Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Stays disabled while a run is busy, when there is nothing to screen, or when
            // Ai.claudeOk is false. busy is set before the launch, so a second click cannot start
            // a second run.
            Button(enabled = !busy && vessels.isNotEmpty() && Ai.claudeOk, onClick = {
                busy = true; message = "Reading the latest reports…"
                scope.launch {
                    // The runner is invoked with the launched coroutine's scope as its argument.
                    FleetScreeningRunner(vessels, terms, pasted, senders, kindState, resultState, messageState, busyState)(this)
                }
            }) { Text("Screen the fleet") }
            // Clear drops the result, the pasted text and the message. It keeps the senders and
            // the chosen kind.
            OutlinedButton(enabled = result != null, onClick = {
                result = null; pasted.clear(); message = ""
            }) { Text("Clear") }
        }

        // An empty message means nothing is shown and CueOn is not called.
        message.takeIf { it.isNotEmpty() }?.let {
            CueOn(it)
            Text(it, color = MaterialTheme.colorScheme.primary)
        }

        result?.let { res ->
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            if (res.summary.isNotBlank())
                Text(res.summary)
            // Flags with the highest ordinal come first, so the order follows how ScreenSeverity
            // declares its values.
            res.flags.sortedByDescending { it.severity.ordinal }.forEach { f ->
                val sev = f.severity
                // ALERT uses the error container and CHECK the tertiary one. Any other severity
                // gets the default card colours.
                val colors = when (f.severity) {
                    ScreenSeverity.ALERT -> CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer)
                    ScreenSeverity.CHECK -> CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer)
                    else -> CardDefaults.cardColors()
                }
                Card(Modifier.fillMaxWidth().padding(vertical = 3.dp), colors = colors) {
                    Column(Modifier.padding(10.dp)) {
                        // The severity name is shown in sentence case, for example ALERT becomes
                        // "Alert". A blank vessel means the flag covers everyone, shown as "Fleet"
                        // at sea or "All branches" on land.
                        Text("${sev.name.lowercase().replaceFirstChar { it.uppercase() }}" +
                            " · ${f.vessel.ifBlank { if (terms.shipping) "Fleet" else "All branches" }}" +
                            " · ${f.title}", fontWeight = FontWeight.Medium)
                        if (f.detail.isNotBlank())
                            Text(f.detail, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Each entry shows a line of "name · date: headline", with the date part left out when
            // it is blank. Below that, its rows are joined as "label value" pairs separated by " ·
            // ".
            res.entries.forEach { e ->
                Text("${e.name}${if (e.date.isNotBlank()) " · ${e.date}" else ""}: ${e.headline}",
                    fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
                Text(e.rows.joinToString(" · ") { "${it.label} ${it.value}" },
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
