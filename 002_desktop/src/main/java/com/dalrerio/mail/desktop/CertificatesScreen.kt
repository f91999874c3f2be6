/*
 * Lists the profile extras grouped by ship, with their expiry follow-ups above them, and shows an
 * add or edit form below the list. ProfileDesk.version is the key for both remembered reads, so
 * each save or removal bumps it to have the list and follow-ups read again. The editing state
 * links the two parts: Edit puts an item there, CertificateEdit rebuilds its fields from that
 * item, and the form's done callback clears it, which returns the form to adding.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.ProfileExtras

/** Certificates, insurance and the other profile extras, by ship, with their expiry follow-ups.
 *  A certificate read from a mail is added from the mail itself (CertificateButton). */
@Composable
fun CertificatesScreen() {
    // The remember(v) blocks below re-run only when this value differs from the one seen at the
    // last composition.
    val v = ProfileDesk.version
    // The Result is kept, not unwrapped, so a failed read can show its message below while items
    // falls back to an empty list.
    val read = remember(v) { runCatching { ProfileDesk.extras.all() } }
    val items = read.getOrDefault(emptyList())
    val followUps = remember(v) {
        // A failure here just gives no follow-ups, unlike the list read, whose error is shown.
        runCatching { ProfileDesk.extras.followUps(System.currentTimeMillis(), 60, FollowCertificateShipName) }.getOrDefault(emptyList())
    }
    // Not keyed, so the ship list is read once while this screen stays composed and does not
    // follow version bumps.
    val ships = remember { certificateShips() }
    // Null puts the form into add mode.
    val editing = remember { mutableStateOf<ProfileExtras.Item?>(null) }
    val admin = LocalAdmin.current
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Certificates")
        followUps.forEach { f ->
            Text(f.text, color = if (f.overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium)
        }
        // The else keeps the "nothing registered" hint from showing under a read error, since
        // items is also empty then.
        if (read.isFailure) Text("The certificates could not be read: ${read.exceptionOrNull()?.message.orEmpty()}", color = MaterialTheme.colorScheme.error)
        else if (items.isEmpty()) Text("Nothing registered yet. Add one below, or save one from a mail.")
        // Grouped by ship: the items that belong to no ship come first.
        items.groupBy { it.ship }.toSortedMap().forEach { (ship, list) ->
            Text(if (ship.isBlank()) "General" else certificateShipName(ship).ifBlank { ship },
                style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
            // groupBy keeps the order all() returned, so items within a ship are not re-sorted;
            // only the ship keys are.
            list.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Blank parts are left out before joining, so name "Safety", number "" and
                    // party "Flag" read "Safety · Flag"; an expires of 0 or less means no date and
                    // adds nothing.
                    Text(listOf(item.name, item.number, item.party).filter { it.isNotBlank() }.joinToString(" · ") +
                        (if (item.expires > 0) " · expires ${ProfileDesk.dateText(item.expires)}" else ""), Modifier.weight(1f))
                    // The form below is keyed on the item's id, so this reloads all its fields
                    // from the chosen item.
                    TextButton(onClick = { editing.value = item }) { Text("Edit") }
                    TextButton(onClick = {
                        admin.run("Removing ${item.name} from the profile details") {
                            // version is bumped only after remove returns; if remove throws, the
                            // list is not re-read.
                            ProfileDesk.extras.remove(AppData.user, item.id); ProfileDesk.version++
                        }
                    }) { Text("Remove") }
                }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // Ships go in as (id, name) pairs; the callback clears editing after a save or cancel.
        CertificateEdit(editing.value, ships.map { it.id to it.name }) { editing.value = null }
    }
}

/** The add form, or the edit form of [item]; [done] runs after a save or a cancel. */
@Composable
private fun CertificateEdit(item: ProfileExtras.Item?, ships: List<Pair<String, String>>, done: () -> Unit) {
    // Every field below is remembered under this key: choosing another item reloads them all, and
    // typing survives recomposition. Add mode always uses "", so after a save there the fields are
    // cleared by hand on success further down.
    val key = item?.id ?: ""
    val kind = remember(key) { mutableStateOf(item?.kind ?: ProfileExtras.Kind.CERTIFICATE) }
    val name = remember(key) { mutableStateOf(item?.name ?: "") }
    val number = remember(key) { mutableStateOf(item?.number ?: "") }
    val party = remember(key) { mutableStateOf(item?.party ?: "") }
    // The expiry is edited as text and turned back into milliseconds only on save.
    val expires = remember(key) { mutableStateOf(ProfileDesk.dateText(item?.expires ?: 0L)) }
    val ship = remember(key) { mutableStateOf(item?.ship ?: "") }
    val problem = remember(key) { mutableStateOf("") }
    val admin = LocalAdmin.current
    Text(if (item == null) "Add" else "Edit ${item.name}", style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per Kind entry, labelled for the shipping setting from Files.
        ProfileExtras.Kind.entries.forEach { k ->
            FilterChip(kind.value == k, { kind.value = k }, label = { Text(k.labelFor(Files.shipping())) })
        }
    }
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(number.value, { number.value = it }, label = { Text("Number") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(party.value, { party.value = it }, label = { Text("Issued by") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(expires.value, { expires.value = it }, label = { Text("Expires") },
        supportingText = { Text("30 Jun 2027 or 2027-06-30") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    // Ship chips appear only when ships exist; "No vessel" is the one selected while ship is
    // blank.
    if (ships.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(ship.value.isBlank(), { ship.value = "" }, label = { Text("No vessel") })
        ships.forEach { (id, n) -> FilterChip(ship.value == id, { ship.value = id }, label = { Text(n) }) }
    }
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(onClick = {
            val at = if (expires.value.isBlank()) 0L else ProfileDesk.parseDate(expires.value)
            if (at == null) problem.value = "Write the expiry date as 30 Jun 2027 or 2027-06-30."
            else admin.run("Saving ${name.value} in the profile details") {
                // Caught here so a failed save shows under the form; version is bumped only when
                // save returns.
                runCatching {
                    // An existing id is kept for an edit and "" passed for a new item; email and
                    // notes are carried over from the edited item because the form has no fields
                    // for them.
                    ProfileDesk.extras.save(AppData.user, ProfileExtras.Item(item?.id ?: "", kind.value, name.value.trim(),
                        number.value.trim(), party.value.trim(), item?.email ?: "", at, item?.notes ?: "", "", 0L, ship.value))
                    ProfileDesk.version++
                }.onSuccess { name.value = ""; number.value = ""; party.value = ""; expires.value = ""; done() }
                    .onFailure { problem.value = it.message.orEmpty() }
            }
        }) { Text("Save") }
        // Cancel exists only while editing, and clears editing through done.
        if (item != null) TextButton(onClick = done) { Text("Cancel") }
    }
}
