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

// One mail-list row: subject, recipient or sender with an optional origin note,
// an attachment marker and the date.
@androidx.compose.runtime.Composable
private fun MailLine(m: com.dalrerio.mail.core.mail.MessageSummary, why: String?, onRead: (com.dalrerio.mail.core.mail.MessageSummary) -> Unit) {
  Row(
    Modifier.fillMaxWidth().clickable { onRead(m) }.padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1 gives the text column all the leftover width, keeping the marker and date at the
    // right edge.
    Column(Modifier.weight(1f)) {
      Text(m.subject.ifBlank { "(no subject)" },
        fontWeight = if (m.seen) FontWeight.Normal else FontWeight.Bold,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
      // Mail that Files.isOurs accepts shows its first recipient, or nothing after "To" when there
      // are none. Other mail shows the sender. A non-null origin note is appended after a dot
      // separator.
      Text((if (Files.isOurs(m)) "To ${m.recipients.firstOrNull() ?: ""}" else m.from) +
        if (why != null) "  ·  $why" else "",
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (m.hasAttachments) Text("📎", Modifier.padding(horizontal = 4.dp))
    // m.date is read as epoch milliseconds and formatted in the JVM's default locale and time
    // zone.
    Text(DAY_FMT.format(java.util.Date(m.date)),
      style = MaterialTheme.typography.labelSmall)
  }
}

@androidx.compose.runtime.Composable
fun FilesView(@Suppress("UNUSED_PARAMETER") inbox: List<com.dalrerio.mail.core.mail.MessageSummary>,
              outbox: List<com.dalrerio.mail.core.mail.MessageSummary>,
              onRead: (com.dalrerio.mail.core.mail.MessageSummary) -> Unit) {
  @Suppress("UNUSED_VARIABLE")
  val unified = Files.combine(inbox, emptyList(), outbox)
  // Only the outbox decides whether the list or the empty-state text appears. Inbox entries are
  // never listed here.
  if (outbox.isEmpty()) {
    Text("No encrypted files sent or received yet. Encrypted mail sent to you shows up here automatically.",
      style = MaterialTheme.typography.bodySmall, color = Eink.INK)
    Hint("A Load … which failed and was opened manually also appears here, once.")
    return
  }
  Text("A sent encrypted mail creates a shared file; a received one creates a private file (your copy, sender: how it arrived).",
    style = MaterialTheme.typography.bodySmall, color = Eink.INK)
  // Rows run in reverse outbox order. asReversed gives a reversed view rather than a copy, so the
  // list is not duplicated on each recomposition.
  for (m in outbox.asReversed()) {
    val origin = Files.origin(m)
    MailLine(m, origin) { onRead(it) }
    DottedRule()
  }
}
