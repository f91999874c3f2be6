package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.people.Contact
import com.dalrerio.mail.core.text.Words
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** The People destination: the address book by tab, a contact's editor, and Compose to a contact. */
@Composable
fun PeopleScreen(onCompose: (Draft) -> Unit) {
    val tab = remember { mutableStateOf(PeopleTab.ALL) }
    val query = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<Contact?>(null) }
    val note = remember { mutableStateOf("") }
    val directory by Net.directory.collectAsState()
    Organiser.version
    val book = Organiser.people
    val items = when (tab.value) {
        PeopleTab.ALL -> if (query.value.isBlank()) book.all() else book.search(query.value)
        PeopleTab.FAVOURITES -> book.all().filter { it.favourite }
        PeopleTab.NETWORK -> directory.first.map { m ->
            Contact(id = "net:${m.loginId}", name = m.name, emails = listOf(Net.addressOf(m.loginId)), role = m.role.name.lowercase(), place = m.presence, source = "network")
        }
        PeopleTab.GROUPS -> book.groups().map { g -> Contact(id = "group:${g.name}", emails = listOf(g.name), notes = g.members.joinToString(", ")) }
    }
    val content = PeopleItemContent(items, editing) { c -> onCompose(Draft(null, c.mailbox)) }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ScreenHeader("People", "Your address book, the ship network and groups.") {
            // Contacts from a vCard or an Outlook/Gmail CSV file, and the book out as vCards.
            TextButton(onClick = {
                val d = FileDialog(null as Frame?, "Import contacts (vCard or CSV)", FileDialog.LOAD).also { it.isVisible = true }
                d.file?.let { f ->
                    val found = book.parseContactFile(File(d.directory, f).readText())
                    found.forEach { book.save(it) }
                    Organiser.changed(); note.value = "Imported ${Words.n(found.size, "contact")}."
                }
            }) { Text("Import…") }
            TextButton(onClick = {
                RecordsDesk.saveFile("Export contacts", "contacts.vcf", book.vcards().toByteArray())?.let { note.value = "Saved $it." }
            }) { Text("Export…") }
            Button(onClick = { editing.value = Contact() }) { Text("New contact") }
        }
        if (note.value.isNotBlank()) Text(note.value, style = MaterialTheme.typography.labelMedium)
        TabRow(tab.value.ordinal) {
            PeopleTab.entries.forEach { t -> Tab(tab.value == t, { tab.value = t }, text = { Text(t.label) }) }
        }
        if (tab.value == PeopleTab.ALL) {
            OutlinedTextField(query.value, { query.value = it }, label = { Text("Search people") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        if (items.isEmpty()) EmptyNote("Nobody here yet.")
        LazyColumn(Modifier.fillMaxWidth()) {
            items(items.size, key = { items[it].id.ifBlank { items[it].email } }) { with(content) { invoke(it) } }
        }
    }
    // Network members and groups are not address-book entries; they are only composed to.
    editing.value?.takeIf { !it.id.startsWith("net:") && !it.id.startsWith("group:") }?.let { c ->
        EditContactDialog(c) { editing.value = null }
    }
}

@Composable
private fun EditContactDialog(c: Contact, onClose: () -> Unit) {
    val name = remember(c.id) { mutableStateOf(c.name) }
    val emails = remember(c.id) { mutableStateOf(c.emails.joinToString(", ")) }
    val company = remember(c.id) { mutableStateOf(c.company) }
    val role = remember(c.id) { mutableStateOf(c.role) }
    val favourite = remember(c.id) { mutableStateOf(c.favourite) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (c.id.isBlank()) "New contact" else "Edit ${c.name.ifBlank { c.email }}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(emails.value, { emails.value = it }, label = { Text("Addresses (comma between)") }, singleLine = true)
                OutlinedTextField(company.value, { company.value = it }, label = { Text("Company") }, singleLine = true)
                OutlinedTextField(role.value, { role.value = it }, label = { Text("Role") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(favourite.value, { favourite.value = it }); Text("Favourite")
                }
            }
        },
        confirmButton = {
            Button(enabled = '@' in emails.value, onClick = {
                Organiser.people.save(
                    c.copy(
                        name = name.value.trim(), emails = emails.value.split(',').map(String::trim),
                        company = company.value.trim(), role = role.value.trim(), favourite = favourite.value,
                    ),
                )
                Organiser.changed(); onClose()
            }) { Text("Save") }
        },
        dismissButton = {
            Row {
                if (c.id.isNotBlank()) TextButton(onClick = { Organiser.people.delete(c.id); Organiser.changed(); onClose() }) { Text("Delete") }
                TextButton(onClick = onClose) { Text("Cancel") }
            }
        },
    )
}
