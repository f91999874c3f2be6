@file:JvmName("FilesKt")

package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.EtaWatch
import java.text.SimpleDateFormat
import java.util.Date

// Members used here and declared elsewhere in this file:
//   fun FilesScreen(registerOn: Boolean, onCompose: (Draft) -> Unit, composer: Composer?, changed: Int)
//   fun FilePage(p: ClientFiles.Page, registerOn: Boolean, onRead: (MessageSummary) -> Unit, onEdit: () -> Unit, onCompose: (Draft) -> Unit, composer: Composer?, changed: Int)
//   fun EtaCard(p: ClientFiles.Page, onCompose: (Draft) -> Unit, composer: Composer?, changed: Int)
//   fun MailLine(m: MessageSummary, why: String?, onRead: (MessageSummary) -> Unit, composer: Composer?, changed: Int)
//   fun setExported(exported: MutableState<String>, s: String)

private fun filesScreenUpdate(
  registerOn: Boolean,
  onCompose: (Draft) -> Unit,
  composer: Composer?,
  changed: Int,
  force: Int,
) {
  // Or-ing 1 into the changed flags makes FilesScreen run again even when its arguments compare
  // equal.
  FilesScreen(registerOn, onCompose, composer, updateChangedFlags(changed or 1))
}

// Stores the exported text in the page's state.
private fun onExported(exported: MutableState<String>, s: String) {
  setExported(exported, s)
}

@Composable
private fun ColumnScope.waitingSection(p: ClientFiles.Page, onRead: (MessageSummary) -> Unit) {
  Column(
      modifier = Modifier.padding(12.dp),
  ) {
    // The heading counts every waiting mail, so it can exceed the ten lines listed below it.
    Text(
        text = "Waiting on us (${p.waiting.size})",
        fontWeight = FontWeight.Bold,
    )
    // Only the first ten waiting mails are listed.
    p.waiting.take(10).forEach { m ->
      MailLine(m, null, onRead, currentComposer, 48)
    }
  }
}

private fun filePageUpdate(
  p: ClientFiles.Page,
  registerOn: Boolean,
  onRead: (MessageSummary) -> Unit,
  onEdit: () -> Unit,
  onCompose: (Draft) -> Unit,
  composer: Composer?,
  changed: Int,
  force: Int,
) {
  // Or-ing 1 into the changed flags makes FilePage run again even when its arguments compare
  // equal.
  FilePage(p, registerOn, onRead, onEdit, onCompose, composer, updateChangedFlags(changed or 1))
}

private fun etaCardUpdate(
  p: ClientFiles.Page,
  onCompose: (Draft) -> Unit,
  composer: Composer?,
  changed: Int,
  force: Int,
) {
  // Or-ing 1 into the changed flags makes EtaCard run again even when its arguments compare equal.
  EtaCard(p, onCompose, composer, updateChangedFlags(changed or 1))
}

@Composable
private fun ColumnScope.etaContent(
  etas: List<EtaWatch.Eta>,
  changes: List<EtaWatch.Change>,
  fmt: SimpleDateFormat,
  onCompose: (Draft) -> Unit,
  p: ClientFiles.Page,
) {
  Column(
      modifier = Modifier.padding(12.dp),
  ) {
    Text(
        text = "ETA watch",
        fontWeight = FontWeight.Bold,
    )
    // The times are epoch milliseconds, as java.util.Date expects.
    EtaWatch.latest(etas).forEach { e ->
      Text(
          text = "${e.place}: ${fmt.format(Date(e.at))} (said ${fmt.format(Date(e.said))} by ${e.from})",
          style = MaterialTheme.typography.bodySmall,
      )
    }
    changes.forEach { c ->
      Text(
          text = "ETA ${c.place} moved ${if (c.hours > 0L) "+" else ""}${c.hours} h, to " +
              "${fmt.format(Date(c.now))}." +
              if (c.notTold.isEmpty()) " Everyone in this file has heard from us since."
              else " Not told since: " + c.notTold.joinToString(", "),
          modifier = Modifier.padding(top = 4.dp),
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.bodySmall,
      )
      // Offer a notice draft to everyone who has not heard about the change yet.
      if (c.notTold.isNotEmpty()) {
        OutlinedButton(
            onClick = remember(onCompose, c, p, fmt) {
              {
                // Everyone not yet told goes on one recipient line, joined with ", ".
                onCompose(
                    Draft(
                        null,
                        c.notTold.joinToString(", "),
                        "${p.entry.name}: revised ETA ${c.place}",
                        "Dear all,\n\nPlease note the revised ETA of ${p.entry.name} at ${c.place}: " +
                            "${fmt.format(Date(c.now))} (before ${fmt.format(Date(c.before))}).\n\nRegards",
                    )
                )
              }
            },
        ) {
          Text("Tell them")
        }
      }
    }
  }
}
