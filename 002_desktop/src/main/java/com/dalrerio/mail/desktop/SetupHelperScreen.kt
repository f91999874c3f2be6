/*
 * Renders the setup checklist in two forms from the same rows: a full scrollable screen and a
 * compact summary card. Both get their rows from SetupHelp.rows() and send clicks through
 * SetupHelp.open, passing along the caller's navigation callback go. They share the
 * SetupHelp.hidden flag. The card's Hide button sets it, and the full screen shows a button that
 * clears it.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.SetupHelper

/**
 * Setup-Helper panel body.
 * A plain-English checklist of the setup steps — every row explains *why*
 * the step matters and opens the screen that does it. The summary card
 * below offers to hide itself.
 */
@Composable
fun SetupHelperScreen(go: (Section) -> Unit) {
    // The rows are remembered with no keys, so their done states are read once, when the screen
    // enters composition. Progress made elsewhere shows up only after the screen is composed
    // again.
    val rows = remember { SetupHelper.ordered(SetupHelp.rows()) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Setup helper")
        val allDone = SetupHelper.allDone(rows)
        Text(
            if (allDone) "Everything is set up." else SetupHelper.summary(rows),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Click a row to open its screen. The User manual has the steps for each.",
            style = MaterialTheme.typography.bodySmall,
        )
        rows.forEach { r ->
            val open = remember(r, go) { { SetupHelp.open(r.step.key, go) } }
            HelperRow(r, open)
        }
        if (SetupHelp.hidden) {
            // Clearing the shared flag lets SetupHelperCard draw again the next time it enters
            // composition, because the card reads the flag only when it first seeds its local
            // state.
            TextButton(onClick = remember { { SetupHelp.hidden = false } }) { Text("Show this helper card again") }
        }
    }
}

@Composable
internal fun HelperRow(r: SetupHelper.Row, open: () -> Unit) = Card(
    Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { open() },
) {
    Row(
        Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (r.done) "✓" else "○",
            color = if (r.done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.titleMedium,
        )
        // With weight(1f), the title and explanation take all leftover width, which keeps the
        // Done/Open label pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(r.step.title, fontWeight = if (r.done) FontWeight.Normal else FontWeight.SemiBold)
            Text(r.step.why, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            if (r.done) "Done" else "Open",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Summary card: one-line status, the next open step, and buttons to open it, see the full checklist, or hide the card. */
@Composable
fun SetupHelperCard(go: (Section) -> Unit) {
    // Local state is seeded from the shared flag. Hide writes both values, so the card disappears
    // on this recomposition and stays hidden in later compositions.
    var hidden by remember { mutableStateOf(SetupHelp.hidden) }
    if (hidden) return
    val rows = remember { SetupHelp.rows() }
    // Showing nothing when there are no rows or every step is done also protects the first() call
    // below, which would throw on an empty list.
    if (rows.isEmpty() || SetupHelper.allDone(rows)) return
    // The card treats the first row of SetupHelper.ordered as the next step to suggest.
    val next = SetupHelper.ordered(rows).first()
    Card(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Setup helper · ${SetupHelper.summary(rows)}", fontWeight = FontWeight.SemiBold)
            Text("Next: ${next.step.title} — ${next.step.why}", style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = remember(next, go) { { SetupHelp.open(next.step.key, go) } }) { Text("Open this step") }
                TextButton(onClick = remember(go) { { go(Section.SETUP_HELPER) } }) { Text("Full checklist") }
                TextButton(onClick = remember { { SetupHelp.hidden = true; hidden = true } }) { Text("Hide") }
            }
        }
    }
}
