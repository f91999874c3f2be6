package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.ClientFiles
import com.dalrerio.mail.core.organise.FileEntry
import com.dalrerio.mail.core.text.Words
import java.text.SimpleDateFormat
import java.util.Date

// Small state accessors and setters for the file editor and band, the suggestion and sorting helpers,
// and the card, back-label and change callbacks of the files screen. Used here, declared elsewhere in this file:
//   private fun setOpenId(openId: MutableState<String>, s: String)
//   private fun setReading(reading: MutableState<MessageSummary?>, summary: MessageSummary?)
//   private fun setFilter(filter: MutableState<String>, s: String)
//   private fun setSuggestions(suggestions: MutableState<List<FileEntry>>, list: List<FileEntry>)
//   private fun getTimeline(timeline: MutableState<Boolean>): Boolean
//   private fun setTimeline(timeline: MutableState<Boolean>, z: Boolean)

private val DAY_FMT = SimpleDateFormat("d MMM yyyy")

private fun setCallSign(callSign: MutableState<String>, s: String) {
    callSign.value = s
}

private fun getGroup(group: MutableState<String>): String = group.value

private fun setGroup(group: MutableState<String>, s: String) {
    group.value = s
}

private fun getProblem(problem: MutableState<String>): String = problem.value

private fun setProblem(problem: MutableState<String>, s: String) {
    problem.value = s
}

private fun getSure(sure: MutableState<Boolean>): Boolean = sure.value

private fun setSure(sure: MutableState<Boolean>, z: Boolean) {
    sure.value = z
}

private fun getMenu(menu: MutableState<Boolean>): Boolean = menu.value

private fun setMenu(menu: MutableState<Boolean>, z: Boolean) {
    menu.value = z
}

private fun getUndo(undo: MutableState<FileEntry?>): FileEntry? = undo.value

private fun setUndo(undo: MutableState<FileEntry?>, entry: FileEntry?) {
    undo.value = entry
}

/** Recomputes the suggested files; any failure leaves an empty list. */
private fun refreshSuggestions(suggestions: MutableState<List<FileEntry>>) {
    // Any exception from suggesting or from a mail lookup empties the suggestions instead of
    // propagating.
    setSuggestions(
        suggestions,
        runCatching { Files.store.suggest(Files.everything(), Files::mailFor) }.getOrDefault(emptyList())
    )
}

private fun onFilter(filter: MutableState<String>, it: String) {
    setFilter(filter, it)
}

/** Sort key for grouped files: the kind's declaration order. */
private fun kindOrder(it: Map.Entry<Pair<FileEntry.Kind, String>, *>): Comparable<*> = it.key.first.ordinal

/** Sort key for grouped files: the group name, case-insensitively. */
private fun groupOrder(it: Map.Entry<Pair<FileEntry.Kind, String>, *>): Comparable<*> = it.key.second.lowercase()

/** Opens a file, closing any message being read and leaving the timeline. */
private fun openFile(
    e: FileEntry,
    openId: MutableState<String>,
    reading: MutableState<MessageSummary?>,
    timeline: MutableState<Boolean>
) {
    setOpenId(openId, e.id)
    setReading(reading, null)
    setTimeline(timeline, false)
}

@Composable
private fun BackLabel(page: ClientFiles.Page?, timeline: MutableState<Boolean>) {
    // The elvis binds inside the else branch, so the timeline label wins whenever it is on, and a
    // null page or entry name falls back to "the file".
    Text("\u2190 Back to " + if (getTimeline(timeline)) "the fleet timeline" else page?.entry?.name ?: "the file")
}

private fun onFileChanged(it: String) {
    Files.changed()
}
