/*
 * Shows a one-line spelling summary for a piece of text and, on request, a card listing the
 * flagged words with replacement chips and Ignore and Add buttons. A LaunchedEffect waits for a
 * pause in typing, then checks the text in the background and stores the misses in state that
 * drives both the summary and the card. Replacements go back to the caller through onChange.
 * Ignore and Add bump a counter so the check runs again.
 */
package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.text.SpellCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun SpellingBar(text: String, onChange: (String) -> Unit) {
    // misses holds the latest check result, and round is a counter used only to retrigger the
    // effect.
    var misses by remember { mutableStateOf(emptyList<SpellCheck.Miss>()) }
    var open by remember { mutableStateOf(false) }
    var round by remember { mutableStateOf(0) }
    // Each change to text or round cancels the running effect, so the 400 ms delay acts as a
    // debounce.
    LaunchedEffect(text, round) {
        delay(400)
        // Loading and checking run on Dispatchers.Default, off the UI thread.
        misses = withContext(Dispatchers.Default) {
            PersonalWords.load()
            SpellCheck.check(text)
        }
        if (misses.isEmpty()) open = false
    }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counting is case-insensitive, so misses "Teh", "teh" and "recieve" give n = 2, shown
            // as "2 words to check".
            val n = misses.map { it.word.lowercase() }.distinct().size
            Text(
                when {
                    n == 0 -> "✓ Spelling looks right"
                    n == 1 -> "1 word to check"
                    else -> "$n words to check"
                },
                color = if (n == 0) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
            )
            if (n > 0) TextButton(onClick = { open = !open }) { Text(if (open) "Hide spelling" else "Check spelling") }
        }

        AnimatedVisibility(open && misses.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Lists at most 12 words, one miss per case-insensitive word, and the chips
                    // replace that miss; suggestions are remembered per word across
                    // recompositions.
                    misses.distinctBy { it.word.lowercase() }.take(12).forEach { m ->
                        val suggestions = remember(m.word) { SpellCheck.suggest(m.word) }
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(m.word, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // A chip passes the whole rewritten text to onChange, and the bar
                                // sees the change only once the caller feeds it back as text.
                                suggestions.forEach { s ->
                                    AssistChip(onClick = { onChange(SpellCheck.replace(text, m, s)) }, label = { Text(s) })
                                }
                                if (suggestions.isEmpty()) {
                                    Text("No suggestions", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                                // Ignore and Add leave the text unchanged, so bumping round is
                                // what makes the check run again.
                                TextButton(onClick = { SpellCheck.ignored.add(m.word.lowercase()); round++ }) { Text("Ignore") }
                                TextButton(onClick = { PersonalWords.add(m.word); round++ }) { Text("Add") }
                            }
                        }
                    }
                }
            }
        }
    }
}
