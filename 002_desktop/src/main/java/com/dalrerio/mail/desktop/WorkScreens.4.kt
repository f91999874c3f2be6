package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ref.RefFormat

/**
 * Reading value inside a composable subscribes that composable to the state, and each setter
 * triggers recomposition of those readers.
 */
private fun referencesPieces(pieces: MutableState<Set<Piece>>) = pieces.value
private fun setReferencesPieces(pieces: MutableState<Set<Piece>>, value: Set<Piece>) { pieces.value = value }
private fun referencesFixed(fixed: MutableState<String>) = fixed.value
private fun setReferencesFixed(fixed: MutableState<String>, value: String) { fixed.value = value }
private fun referencesYear4(year4: MutableState<Boolean>) = year4.value
private fun setReferencesYear4(year4: MutableState<Boolean>, value: Boolean) { year4.value = value }
private fun referencesDigits(digits: MutableState<Int>) = digits.value
private fun setReferencesDigits(digits: MutableState<Int>, value: Int) { digits.value = value }
private fun referencesSeparator(separator: MutableState<Char>) = separator.value
private fun setReferencesSeparator(separator: MutableState<Char>, value: Char) { separator.value = value }
private fun referencesCheck(check: MutableState<Boolean>) = check.value
private fun setReferencesCheck(check: MutableState<Boolean>, value: Boolean) { check.value = value }
private fun referencesSaved(saved: MutableState<String>) = saved.value
private fun setReferencesSaved(saved: MutableState<String>, value: String) { saved.value = value }
private fun registerQuery(query: MutableState<String>) = query.value
private fun setRegisterQuery(query: MutableState<String>, value: String) { query.value = value }
private fun registerVersion(version: MutableState<Int>) = version.value
private fun setRegisterVersion(version: MutableState<Int>, value: Int) { version.value = value }
private fun registerOpenRef(openRef: MutableState<String?>) = openRef.value
private fun setRegisterOpenRef(openRef: MutableState<String?>, value: String?) { openRef.value = value }
private fun registerNote(note: MutableState<String>) = note.value
private fun setRegisterNote(note: MutableState<String>, value: String) { note.value = value }
private fun registerMessage(message: MutableState<String>) = message.value
private fun setRegisterMessage(message: MutableState<String>, value: String) { message.value = value }

/**
 * Shows either the sample reference or the problem list, never both at rest: an empty list reveals
 * the preview and prints no error lines, while any problem hides the preview (after its exit
 * animation) and lists each one.
 */
@Composable
private fun ColumnScope.ReferencesCard(problems: List<String>, format: RefFormat) {
    Column(Modifier.padding(16.dp)) {
        Text("Example", style = MaterialTheme.typography.labelMedium)
        // Sample reference preview, shown only while the format has no problems; empty if rendering fails
        AnimatedVisibility(problems.isEmpty()) {
            // The clock is read on every recomposition of this block and not remembered, so the
            // preview's time-based part can change between redraws.
            val s = runCatching { format.render(123, System.currentTimeMillis(), "OPS", Refs.shortCode) }.getOrDefault("")
            Text(s, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.headlineMedium)
        }
        // One error-coloured line per problem, in list order; duplicates are shown twice.
        problems.forEach { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
