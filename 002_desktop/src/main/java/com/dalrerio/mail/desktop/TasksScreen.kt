package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.dalrerio.mail.core.calendar.CalendarStore
import com.dalrerio.mail.core.tasks.TaskItem

/** The tasks of [all] that this list shows. */
internal fun TaskTab.pick(all: List<TaskItem>): List<TaskItem> = when (this) {
    TaskTab.OPEN -> all.filter { !it.done }
    TaskTab.IMPORTANT -> all.filter { !it.done && it.important }
    TaskTab.FROM_MAIL -> all.filter { !it.done && it.fromMessageId.isNotBlank() }
    TaskTab.DONE -> all.filter { it.done }
}

/** Tasks: Organiser.tasks in the four lists of [TaskTab]. */
@Composable
fun TasksScreen() {
    val v = Organiser.version
    var tab by remember { mutableStateOf(TaskTab.OPEN) }
    var text by remember { mutableStateOf("") }
    var dueText by remember { mutableStateOf("") }
    val dueDay = CalendarStore.looseDate(dueText)
    val now = System.currentTimeMillis()
    val list = remember(v, tab) { tab.pick(Organiser.tasks.all()) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Tasks", "What you have to do, with the mails it came from.") {
            if (tab == TaskTab.DONE) TextButton({ Organiser.tasks.clearDone(); Organiser.changed() }) { Text("Clear done") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TaskTab.entries.forEach { t -> TextButton({ tab = t }, enabled = t != tab) { Text(t.label) } }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("New task") }, singleLine = true)
            OutlinedTextField(dueText, { dueText = it }, Modifier.weight(0.4f), label = { Text("Due (optional)") }, singleLine = true,
                isError = dueText.isNotBlank() && dueDay == null)
            Button({
                val due = dueDay?.atStartOfDay(Organiser.shipZone())?.toInstant()?.toEpochMilli() ?: 0L
                Organiser.tasks.save(TaskItem(text = text.trim(), due = due, important = tab == TaskTab.IMPORTANT))
                text = ""; dueText = ""; Organiser.changed()
            }, enabled = text.isNotBlank() && (dueText.isBlank() || dueDay != null)) { Text("Add") }
        }
        if (list.isEmpty()) EmptyNote("Nothing here.")
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(list, key = { it.id }) { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(t.done, { Organiser.tasks.setDone(t.id, it); Organiser.changed() })
                    Column(Modifier.weight(1f)) {
                        Text(t.text, color = if (t.overdue(now)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                        if (t.fromSubject.isNotBlank()) Text("From the mail \"${t.fromSubject}\"", style = MaterialTheme.typography.labelSmall)
                    }
                    TextButton({ Organiser.tasks.save(t.copy(important = !t.important)); Organiser.changed() }) {
                        Text(if (t.important) "★" else "☆")
                    }
                    TextButton({ Organiser.tasks.delete(t.id); Organiser.changed() }) { Text("Delete") }
                }
            }
        }
    }
}
