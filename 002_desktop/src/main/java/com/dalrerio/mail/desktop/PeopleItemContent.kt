/*
 * Draws one row of a people list from a fixed contact list: a badge, the name with marks, and a
 * one-line details summary. Tapping the row writes the contact into the shared editing state. The
 * Compose button passes the contact to onCompose instead. The row keeps no state of its own
 * between calls.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dalrerio.mail.core.people.Contact

/**
 * Row content for the lazy list, called as `with(content) { invoke(i) }`; the index
 * must be within items, or the lookup throws.
 */
class PeopleItemContent(
    private val items: List<Contact>,
    private val editing: MutableState<Contact?>,
    private val onCompose: (Contact) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val c = items[i]
        // A blank or whitespace-only name falls back to the email, so both the badge and the title
        // show the address instead.
        val name = c.name.ifBlank { c.email }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    // any row tap opens the editor; Compose is explicit
                    .clickable { editing.value = c }
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SenderBadge(name, c.email, 36.dp)
            // Weight 1f gives the text column whatever width the badge and button leave, so long
            // text is ellipsized rather than pushing the button off the row.
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    if (c.favourite) Text(" ★", color = MaterialTheme.colorScheme.primary)
                    // The source is matched by exact string, and the two checks exclude each
                    // other, so at most one tag shows; any other value shows none.
                    if (c.source == "network") {
                        Text(
                            "  network",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    if (c.source == "recent") {
                        Text(
                            "  recent",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                val details = listOf(c.email, c.role, c.company, c.place).filter { it.isNotBlank() }.joinToString(" · ")
                Text(
                    details,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button takes its own click, so pressing it calls onCompose without also opening
            // the editor.
            TextButton(onClick = { onCompose(c) }) { Text("Compose") }
        }
    }
}
