package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.templates.Template
import com.dalrerio.mail.core.templates.TemplateFill
import com.dalrerio.mail.core.templates.TemplateGallery
import com.dalrerio.mail.core.templates.TemplatePack
import kotlinx.coroutines.launch

/** Leaves every mode of the templates screen: nothing selected, filled, added or edited. */
internal fun clearTemplatesScreen(
    selected: MutableState<Template?>,
    filling: MutableState<Template?>,
    adding: MutableState<Boolean>,
    editing: MutableState<Template?>,
    choosingWork: MutableState<Boolean>,
) {
    selected.value = null; filling.value = null; adding.value = false; editing.value = null; choosingWork.value = false
}

/** The Templates destination: the gallery, a template's preview, its fields, then a filled mail in Compose. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TemplatesScreen(onCompose: (Draft) -> Unit) {
    val gallery = Templates.gallery
    val selected = remember { mutableStateOf<Template?>(null) }
    val filling = remember { mutableStateOf<Template?>(null) }
    val adding = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Template?>(null) }
    val choosingWork = remember { mutableStateOf(false) }
    val version = remember { mutableStateOf(0) }
    val profile = AppData.profile
    val items = remember(version.value) { gallery.all(Templates.packsFor(profile)) }
    val row = LocalRowPadding.current
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.width(320.dp).fillMaxHeight()) {
            ScreenHeader("Templates", "${items.size} ready to use") {
                TextButton(onClick = { clearTemplatesScreen(selected, filling, adding, editing, choosingWork); adding.value = true; editing.value = Template("", "", "", "") }) { Text("New") }
                TextButton(onClick = { clearTemplatesScreen(selected, filling, adding, editing, choosingWork); choosingWork.value = true }) { Text("Packs") }
            }
            LazyColumn {
                items(
                    items.size,
                    key = TemplatesScreenItemKey({ (it as Template).id }, items),
                    contentType = TemplatesScreenItemContentType(TemplatesScreenNullContentType, items),
                ) { with(TemplateItemContent(items, row, selected, filling, adding, editing, choosingWork, gallery, version)) { invoke(it) } }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val e = editing.value
            val f = filling.value
            val s = selected.value
            when {
                choosingWork.value -> {
                    Text("Template packs for your work", style = MaterialTheme.typography.titleMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TemplatePack.entries.forEach { p ->
                            val on = p in gallery.state.addedPacks
                            FilterChip(on, { gallery.setAddedPacks(if (on) gallery.state.addedPacks - p else gallery.state.addedPacks + p); version.value++ }, label = { Text(p.label) })
                        }
                    }
                }
                e != null -> TemplateEditor(e, gallery) { saved -> clearTemplatesScreen(selected, filling, adding, editing, choosingWork); selected.value = saved; version.value++ }
                f != null -> TemplateFillForm(f, knownFields(profile)) { values ->
                    gallery.used(f.id)
                    onCompose(Draft(subject = TemplateFill.fill(f.subject, values), body = TemplateFill.fill(f.body, values), templateId = f.id))
                    clearTemplatesScreen(selected, filling, adding, editing, choosingWork)
                }
                s != null -> {
                    Text(s.name, style = MaterialTheme.typography.titleMedium)
                    Text(s.subject, style = MaterialTheme.typography.labelLarge)
                    Text(s.body, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { filling.value = s }) { Text("Use this template") }
                        OutlinedButton(onClick = { editing.value = s }) { Text("Edit") }
                        if (s.pack != null && gallery.isEdited(s.id)) TextButton(onClick = { gallery.reset(s.id); selected.value = gallery.find(s.id); version.value++ }) { Text("Back to the original") }
                        if (s.pack == null) TextButton(onClick = { gallery.removeCompany(s.id); selected.value = null; version.value++ }) { Text("Delete") }
                    }
                }
                else -> EmptyNote("Choose a template on the left.")
            }
        }
    }
}

/** The fields the app can't fill itself; the rest come from [known]. While replying, [thread] (account, quoted text) can fill the blank ones. */
@Composable
internal fun TemplateFillForm(t: Template, known: Map<String, String>, thread: Pair<String, String>? = null, onDone: (Map<String, String>) -> Unit) {
    val asked = remember(t.id) { TemplateFill.fields(t, known) }
    val values = remember(t.id) { mutableStateMapOf<String, String>() }
    val fillNote = remember(t.id) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Text("Fill in ${t.name}", style = MaterialTheme.typography.titleMedium)
    asked.forEach { f ->
        OutlinedTextField(values[f].orEmpty(), { values[f] = it }, label = { Text(TemplateFill.label(f)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    thread?.let { (accountId, text) ->
        OutlinedButton(onClick = { fillNote.value = "Reading the thread…"; scope.launch { fillFormFillTask(asked, values, accountId, t, text, fillNote) } }) { Text("Fill from the thread") }
    }
    if (fillNote.value.isNotEmpty()) Text(fillNote.value, style = MaterialTheme.typography.labelMedium)
    Button(onClick = { onDone(known + values) }) { Text("Write the mail") }
}

/** Name, subject and body of a template; a pack template is kept as an edit of the original. */
@Composable
private fun TemplateEditor(t: Template, gallery: TemplateGallery, onSaved: (Template?) -> Unit) {
    val name = remember(t.id) { mutableStateOf(t.name) }
    val subject = remember(t.id) { mutableStateOf(t.subject) }
    val body = remember(t.id) { mutableStateOf(t.body) }
    Text(if (t.id.isBlank()) "New template" else "Edit ${t.name}", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(subject.value, { subject.value = it }, label = { Text("Subject") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(body.value, { body.value = it }, label = { Text("Text; {fields} in braces are asked for") }, minLines = 8, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The gallery refuses a template without a name or without text.
        Button(enabled = name.value.isNotBlank() && body.value.isNotBlank(), onClick = {
            val changed = t.copy(name = name.value, subject = subject.value, body = body.value)
            if (t.pack != null) gallery.editBuiltIn(changed) else gallery.saveCompany(changed)
            onSaved(gallery.find(t.id))
        }) { Text("Save") }
        TextButton(onClick = { onSaved(null) }) { Text("Cancel") }
    }
}
