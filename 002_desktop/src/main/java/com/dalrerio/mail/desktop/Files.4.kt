/*
 * Shows a client file page's vessel ETAs as a card, with detected ETA changes beneath them. The
 * ETAs are extracted from the page's mail, and the changes are found by comparing those ETAs
 * against the same mail. The own-address set passes account and role addresses into that
 * comparison. Off-schedule changes are drawn in the error colour and may offer a reply button that
 * hands a draft to the caller.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.EtaWatch
import com.dalrerio.mail.core.organise.FileExport
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.text.SimpleDateFormat

@Composable
private fun EtaCard(p: ClientFiles.Page, onCompose: (Draft) -> Unit) {
  // Formats times like "3 Mar 14:05". It is remembered without a key, so it is built once per
  // composition.
  val fmt = remember { SimpleDateFormat("d MMM HH:mm") }
  val mail = remember(p) { p.mail.map { it.first } }
  // Extraction reruns only when the page changes and reads at most the first 200 mail items. Any
  // exception yields an empty list, which hides the card.
  val etas = remember(p) { runCatching { EtaWatch.etas(mail.take(200).map { it to Files.textOf(it) }, Organiser.shipZone()) }.getOrDefault(emptyList()) }
  // Returning here means change detection is never computed when no ETAs were found.
  if (etas.isEmpty()) return
  // Account and role addresses are lowercased so comparisons against them ignore case.
  val own = remember { Accounts.all().map { it.email.lowercase() }.toSet() + Org.roleAddresses().map { it.lowercase() } }
  val changes = remember(etas, mail) { EtaWatch.changes(etas, mail, Files::isOurs, own) }
  Card(
    Modifier.fillMaxWidth().padding(vertical = 8.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
  ) {
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
      Text(
        "Vessel ETAs",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
      )
      etas.forEach { e ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
          Text("MV ${e.vessel} · ${e.port}", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
          // The cue is cut to 50 characters, and an absent cue adds nothing.
          val cue = e.cue?.let { "  (${it.take(50)})" } ?: ""
          Text(fmt.format(e.etaMillis) + cue, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
        }
      }
      changes.forEach { c ->
        val warn = if (c.risk == EtaRisk.OffSchedule) "  !!" else ""
        val tail = if (c.risk == EtaRisk.OffSchedule) "  off schedule - reply to Charterers (labelled Click REPLY!)" else ""
        Text(
          "ETA MOVED$warn  MV ${c.vessel} · ${c.port}  ${fmt.format(c.previousEtaMillis)} -> ${fmt.format(c.nowEtaMillis)} (${c.days} d later)$tail" +
            if (c.noticeSent) "  · notice sent to you" else "",
          style = MaterialTheme.typography.bodySmall,
          fontWeight = FontWeight.SemiBold,
          color = if (c.risk == EtaRisk.OffSchedule) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSecondaryContainer,
        )
        // The button appears only for changes that carry a draft.
        if (c.draft != null) TextButton({ onCompose(c.draft) }) { Text("Reply to Charterers") }
      }
    }
  }
}
