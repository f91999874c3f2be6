package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

private val DAY_FMT = SimpleDateFormat("d MMM yyyy")

@androidx.compose.runtime.Composable
fun FilesView(@Suppress("UNUSED_PARAMETER") inbox: List<com.dalrerio.mail.core.mail.MessageSummary>,
              outbox: List<com.dalrerio.mail.core.mail.MessageSummary>,
              onRead: (com.dalrerio.mail.core.mail.MessageSummary) -> Unit) {
  val unified = Files.combine(inbox, emptyList(), outbox)
  // The combined inbox and outbox list decides whether the list or the empty-state text appears.
  if (unified.isEmpty()) {
    Text("No encrypted files sent or received yet. Encrypted mail sent to you shows up here automatically.",
      style = MaterialTheme.typography.bodySmall, color = Eink.INK)
    Hint("A Load … which failed and was opened manually also appears here, once.")
    return
  }
  Text("A sent encrypted mail creates a shared file; a received one creates a private file (your copy, sender: how it arrived).",
    style = MaterialTheme.typography.bodySmall, color = Eink.INK)
  // Rows run in reverse combined order. asReversed gives a reversed view rather than a copy, so the
  // list is not duplicated on each recomposition.
  for (m in unified.asReversed()) {
    val origin = Files.origin(m)
    MailLine(m, origin) { onRead(it) }
    DottedRule()
  }
}
