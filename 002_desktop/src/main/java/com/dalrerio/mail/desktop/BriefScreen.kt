/*
 * The screen draws whatever state BriefDesk holds: working, problem and the latest brief. Making a
 * brief with AI takes two steps: collectBriefPreview fills confirm, the non-null preview opens the
 * consent sheet, and only Allow launches briefDeskMakeWithAi. Making a brief without AI starts at
 * once, with no sheet.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.AiGuard
import kotlinx.coroutines.launch

/** Brief: BriefDesk's inbox brief, made with AI after the consent sheet, or without AI. */
@Composable
fun BriefScreen() {
    // Jobs launched here are tied to the screen's composition.
    val scope = rememberCoroutineScope()
    // Holds the preview while the consent sheet is open; null means no sheet.
    val confirm = remember { mutableStateOf<AiGuard.Preview?>(null) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Brief", "What came in since the last brief, in a few lines.") {
            // The AI button appears only when Ai.claudeOnNetwork is true, and both buttons are off
            // while BriefDesk is working.
            if (Ai.claudeOnNetwork) Button({ scope.launch { collectBriefPreview(confirm) } }, enabled = !BriefDesk.working) { Text("Make with AI") }
            TextButton({ scope.launch { briefDeskMakeWithoutAi() } }, enabled = !BriefDesk.working) { Text("Make without AI") }
        }
        Ai.capNote?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        CatchUpCard()
        if (BriefDesk.working) Text("Reading your mail…")
        // When problem is set, the brief below is the one made without AI.
        BriefDesk.problem?.let { Text("The AI brief did not work ($it); this one was made without AI.", color = MaterialTheme.colorScheme.error) }
        val b = BriefDesk.brief
        // The list takes the remaining height through weight(1f) inside the column.
        if (b == null) EmptyNote("No brief yet.")
        else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            item { Text(b.overview, style = MaterialTheme.typography.bodyLarge) }
            // A heading goes above the first item and above any item whose category differs from
            // the one before it; for categories A, A, B the headings go above items 0 and 2.
            itemsIndexed(b.items) { i, t ->
                Column {
                    // The items come grouped by category: each group opens with its name.
                    if (i == 0 || b.items[i - 1].category != t.category) Text(t.category.label, style = MaterialTheme.typography.titleSmall)
                    // Each item shows the sender and subject of its mail, then its note.
                    Text("${t.peek.summary.from}: ${t.peek.summary.subject}", style = MaterialTheme.typography.labelLarge)
                    Text(t.note, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // The sheet is cleared before the AI job launches, so it closes at once; Cancel only clears it
    // and sends nothing.
    confirm.value?.let { p ->
        AiConfirm(p, "make the brief of your new mail", {
            confirm.value = null
            scope.launch { briefDeskMakeWithAi() }
        }, { confirm.value = null }, true)
    }
}
