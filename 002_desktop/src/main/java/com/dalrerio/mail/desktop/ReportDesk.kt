/*
 * Renders a card with the protection figures for this month or last month, and lets the user save
 * them as a PDF through an AWT save dialog. The figures come from Protection.figures. The same
 * object feeds both MonthlyReport.lines, which lays out one column per line, and
 * Protection.savePdf. The month toggle and the status note are remembered state. They survive
 * recomposition but are dropped when the card leaves the composition.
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
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.organise.MonthlyReport
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.YearMonth

/**
 * The monthly protection report: what the shield caught this month or last month, with a button
 * to save it as a PDF. Shows nothing while protection is off.
 */
@Composable
fun ProtectionReportCard(modifier: Modifier = Modifier) {
    // Because this returns before any remember call, turning protection off and on again starts
    // from this month with no note.
    if (!Protection.on()) return

    var lastMonth by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    val now = YearMonth.now()
    // minusMonths rolls back across the year boundary, so in January the last-month view covers
    // December of the previous year.
    val month = if (lastMonth) now.minusMonths(1) else now
    // Recompute when the month or the shield's version changes.
    val shieldVersion = Shield.version
    // Protection.figures runs only when month or shieldVersion differs from the previous
    // composition. Other recompositions reuse the cached figures.
    val f = remember(month, shieldVersion) { Protection.figures(month) }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // Title with chips to pick which month the figures cover.
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlyphIcon(Glyph.SHIELD_OK, Modifier.padding(end = 8.dp))
                Text("Protection this month", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                FilterChip(
                    selected = !lastMonth,
                    onClick = { lastMonth = false },
                    label = { Text("This month") },
                )
                Spacer(Modifier.width(6.dp))
                FilterChip(
                    selected = lastMonth,
                    onClick = { lastMonth = true },
                    label = { Text("Last month") },
                )
            }
            Spacer(Modifier.height(6.dp))

            // This message is added above the figures row rather than replacing it, so
            // MonthlyReport.lines still renders whatever it produces for an empty month.
            if (!f.anything) {
                Text(
                    "Nothing was caught ${if (lastMonth) "last" else "this"} month.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each line gets a column with weight 1, so the card's width is split evenly
                // across all lines.
                for (line in MonthlyReport.lines(f)) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            line.value,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(line.title, style = MaterialTheme.typography.labelLarge)
                        Text(
                            line.note,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // When Robot.quiet is set, the click returns at once and no dialog opens. Setting
                // isVisible blocks until the modal dialog closes. On cancel, dialog.file is null,
                // so nothing is saved and the note is left as it was. The suggested name ends in
                // the year and month as YearMonth prints them.
                OutlinedButton(onClick = {
                    if (Robot.quiet) return@OutlinedButton
                    val dialog = FileDialog(null as Frame?, "Save the protection report", FileDialog.SAVE)
                    dialog.file = "Eagle-Mail-protection-$month.pdf"
                    dialog.isVisible = true
                    dialog.file?.let { name ->
                        runCatching {
                            // runCatching turns any exception from building the file or from
                            // savePdf into the failure note. If the exception has no message, that
                            // note ends in "null".
                            val file = File(dialog.directory, name)
                            Protection.savePdf(f, file)
                            file.path
                        }.onSuccess {
                            note = "Saved: $it"
                        }.onFailure {
                            note = "Couldn't save: ${it.message}"
                        }
                    }
                }) { GlyphText("PDF report", Glyph.PRINT) }
                // The note stays on screen until a later save attempt with a chosen file replaces
                // it.
                note?.let {
                    CueOn(it)
                    Text(it, Modifier.padding(start = 10.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
