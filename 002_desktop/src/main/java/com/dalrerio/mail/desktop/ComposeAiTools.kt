package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dalrerio.mail.core.templates.Template
import com.dalrerio.mail.core.templates.TemplateFill

/** Coach: the AI's ideas on the draft for its reader go into the compose AI card; a draft that reads well says so. */
internal suspend fun composeCoach(
    accountId: String?, body: String, to: String,
    aiNotes: MutableState<List<String>>, problem: MutableState<String>, working: MutableState<Boolean>,
) = coachPanelRequest(accountId, body, to, { aiNotes.value = it.ifEmpty { listOf("Reads well.") } }, { problem.value = it }, { working.value = it })

/** A template used while replying: its fields, which the quoted [thread] can fill, and its text goes above the quote. */
@Composable
internal fun ReplyTemplate(accountId: String, thread: String, body: MutableState<String>) {
    val open = remember { mutableStateOf(false) }
    val using = remember { mutableStateOf<Template?>(null) }
    Box {
        OutlinedButton({ open.value = true }) { Text("Use a template") }
        DropdownMenu(open.value, { open.value = false }) {
            Templates.gallery.all(Templates.packsFor(AppData.profile)).forEach { t ->
                DropdownMenuItem({ Text(t.name) }, { using.value = t; open.value = false })
            }
        }
    }
    using.value?.let { t ->
        TemplateFillForm(t, knownFields(AppData.profile), accountId to thread) { values ->
            Templates.gallery.used(t.id)
            body.value = TemplateFill.fill(t.body, values).trimEnd() + "\n\n" + body.value.trimStart()
            using.value = null
        }
    }
}
