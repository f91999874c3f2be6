package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.organise.FileExport
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import com.dalrerio.mail.core.text.Words

@Composable
private fun FilePage(p: ClientFiles.Page, registerOn: Boolean, onRead: (MessageSummary) -> Unit,
                     onEdit: () -> Unit, onCompose: (Draft) -> Unit) {
    val f = p.entry
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Keyed on the file id, so an export message from one file is cleared when another file is
        // shown.
        val exported = remember(f.id) { mutableStateOf<String?>(null) }
        // Rebuilt only when the page or holder changes; export does nothing while Robot.quiet is
        // set.
        val onExport = remember(p, exported) {
            { if (!Robot.quiet) exportFile(p) { exported.value = it } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(f.name, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
            OutlinedButton(onExport) { Text("Export to folder…") }
            OutlinedButton(onEdit) { Text("Edit file") }
        }
        exported.value?.let { CueOn(it); Text(it, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium) }
        Text(buildList {
            add(FileExport.kindLabel(f.kind, Files.shipping()))
            // Group is listed only for vessels, and only when not blank.
            if (f.group.isNotBlank()) if (f.kind == FileEntry.Kind.VESSEL) add(f.group)
            if (f.imo.isNotBlank()) add("IMO ${f.imo}")
            if (f.callSign.isNotBlank()) add("call sign ${f.callSign}")
            if (f.formerNames.isNotEmpty()) add("ex " + f.formerNames.joinToString(", "))
            if (f.domains.isNotEmpty()) add(f.domains.joinToString(", "))
            if (f.keys.isNotEmpty()) add(f.keys.joinToString(", "))
        }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        // Counts use the full mail list, even though at most 300 lines are drawn below.
        Text("${Words.n(p.mail.size, "mail")} · ${p.files} with files" +
                (if (p.voyages.isNotEmpty()) " · voyages ${p.voyages.joinToString(", ")}" else ""),
            style = MaterialTheme.typography.labelMedium)
        // other names the vessel trail has seen under this IMO; a failing lookup shows none
        val aliasNames = remember(f.imo) {
            // A blank IMO skips the lookup entirely.
            if (f.imo.isBlank()) emptyList() else runCatching {
                // Names equal to the file's own name ignoring case are dropped, so "Sea Star"
                // against "SEA STAR" adds nothing; repeats collapse to one.
                Sanctions.trail.of(f.imo).map { it.name }.filter { it.isNotBlank() && !it.equals(f.name, true) }.distinct()
            }.getOrDefault(emptyList())
        }
        // The lookup runs for any file with an IMO, but the warning shows only for vessels.
        if (f.kind == FileEntry.Kind.VESSEL && aliasNames.isNotEmpty())
            Text("Sanctions vessel trail: IMO ${f.imo} also seen in mail as ${aliasNames.joinToString(", ")}. " +
                    "Check under Sanctions screening.", color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium)
        // a failing plan gate hides the card instead of throwing into the composable
        val showEta = f.kind == FileEntry.Kind.VESSEL && runCatching {
            PlanGate.allows(AppData.tier(), AppData.profile, Feature.COMMITMENTS)
        }.getOrDefault(false)
        if (showEta) EtaCard(p, onCompose)
        // Laytime is shown for every vessel; only the ETA card depends on the plan gate.
        if (f.kind == FileEntry.Kind.VESSEL) LaytimeCard(p, onCompose)
        if (f.kind == FileEntry.Kind.VESSEL && registerOn) MarineOnFile(p)
        if (p.waiting.isNotEmpty()) Card(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
            Column {
                p.waiting.forEach { MailLine(it.first,
                    "${it.second} won't file itself; keep answering where it arrives", onRead) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("All mail", style = MaterialTheme.typography.titleSmall)
        HorizontalDivider()
        if (p.mail.isEmpty()) Text("No mail matches this file yet. Add its " +
                "domain, a project code or an order number with Edit file.",
            style = MaterialTheme.typography.bodySmall)
        // Caps the drawn list at 300 lines; the rest stay counted in the summary line.
        p.mail.take(300).forEach { (m, l) -> MailLine(m, l.why, onRead) }
    }
}
