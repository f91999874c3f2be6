/*
 * Runs hub admin from this PC: when signed in as "master" it fetches the hub's AdminView off the
 * UI thread and shows people, approvals or groups from it. No button changes anything directly;
 * each stages a (description, op, args) triple through change(), and a panel asks for the admin
 * code before Confirm launches runRemoteAdminRequest. That call gets the code, busy, done, ask,
 * tick and why states themselves, so its outcome can be written back; tick is a key of the fetch,
 * so changing it reloads the view. Signing out clears the view, and any other sign-in shows only
 * the sign-in card.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.AdminOps
import com.dalrerio.mail.core.net.AdminView
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.SignInRule
import com.dalrerio.mail.core.plan.UiLabels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Remote admin of the hub from this PC: signed in as the Master, each change carries the admin code. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ClientConsoleScreen() {
    // Null means not signed in; only "master" reaches the admin tabs.
    val roaming by Net.roamingAs.collectAsState()
    // HUB is never offered as a chip, so tabs other than APPROVALS and PEOPLE fall to the groups
    // branch.
    val tab = remember { mutableStateOf(MasterTab.PEOPLE) }
    // Kept across staged changes; the field accepts only digits, at most 8.
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf("") }
    // The change waiting for the code: (what it does, op, args).
    val ask = remember { mutableStateOf<Triple<String, String, Map<String, String>>?>(null) }
    // A key of the fetch effect below: any change to it reloads the hub's view.
    val tick = remember { mutableStateOf(0) }
    // Shown instead of the loading text while there is no view, and at the bottom of the page
    // otherwise.
    val why = remember { mutableStateOf<String?>(null) }
    val view = remember { mutableStateOf<AdminView?>(null) }
    val scope = rememberCoroutineScope()
    // Restarts, cancelling any fetch still running, whenever the sign-in or tick changes.
    LaunchedEffect(roaming, tick.value) {
        // Clearing on sign-out keeps an earlier session's hub data from showing after the next
        // sign-in.
        if (roaming == null) { view.value = null; return@LaunchedEffect }
        // A failed fetch keeps whatever view was there and only reports why.
        withContext(Dispatchers.IO) { fetchAdminView() }
            .onSuccess { view.value = it }.onFailure { why.value = it.message }
    }
    // Only stages the change, and clears the previous error and result so they are not read as
    // belonging to it.
    fun change(what: String, op: String, args: Map<String, String>) { ask.value = Triple(what, op, args); why.value = null; done.value = "" }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle(UiLabels.console(AppData.profile))
        Text("Admin of the network's hub from this PC. Sign in as the Master; every change asks for the admin code.",
            style = MaterialTheme.typography.bodySmall)
        // Any other sign-in, or none, gets a card pre-filled with the "master" ID and nothing else
        // of the console.
        if (roaming != "master") {
            SignInAsCard(defaultId = "master")
            if (roaming != null) Text("Sign out and sign in as the Master to make admin changes.")
            return@Column
        }
        SignInAsCard()
        // Until the first fetch succeeds the page stops here with the error or a loading line.
        val v = view.value ?: run { Text(why.value ?: "Loading the hub's view…"); return@Column }
        Text("Network ${v.network}", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            MasterTab.entries.filter { it != MasterTab.HUB }.forEach { t -> FilterChip(tab.value == t, { tab.value = t }, label = { Text(t.label) }) }
        }
        when (tab.value) {
            // The remembered note lives inside this branch, so switching to another tab forgets
            // it.
            MasterTab.APPROVALS -> {
                // The note goes back with a returned mail, and says why a screening hit is sent anyway.
                val note = remember { mutableStateOf("") }
                // One note serves every waiting mail; each button copies its value at click time
                // into the staged args.
                if (v.waiting.isEmpty()) EmptyNote("Nothing is waiting for approval.")
                else OutlinedTextField(note.value, { note.value = it }, label = { Text("Note to the sender") }, singleLine = true, modifier = Modifier.width(320.dp))
                v.waiting.forEach { o ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Hits are added to the line only when the hub reports some.
                        Text("${o.subject.ifBlank { "(no subject)" }} · from ${o.from} to ${o.to}" + if (o.hits.isBlank()) "" else " · hits: ${o.hits}",
                            Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { change("Approve \"${o.subject}\"", AdminOps.APPROVE, mapOf("id" to o.id, "note" to note.value)) }) { Text("Approve") }
                        TextButton(onClick = { change("Return \"${o.subject}\"", AdminOps.RETURN, mapOf("id" to o.id, "note" to note.value)) }) { Text("Return") }
                    }
                }
            }
            // The Login ID and Name fields at the bottom serve more than Add: Delete sends the
            // Login ID as its confirmation, and Approver sends the Name field.
            MasterTab.PEOPLE -> {
                val id = remember { mutableStateOf("") }
                val name = remember { mutableStateOf("") }
                v.members.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${m.loginId} · ${m.name} · ${m.role.name.lowercase()}" + (if (!m.active) " · stopped" else "") +
                            (if (m.locked) " · locked" else "") + (if (m.online) " · online" else ""),
                            Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        // The "master" row gets no invite, stop or resume, and no second row of
                        // controls below; Unlock is still offered.
                        if (m.loginId != "master") {
                            // The host is the first part of the hub endpoint, or "" when there is
                            // none.
                            TextButton(onClick = { change("Invite for ${m.loginId}", AdminOps.INVITE, mapOf("loginId" to m.loginId, "host" to (Net.hubEndpoint?.first ?: ""))) }) { Text("Invite") }
                            // The same slot toggles: an active member gets Revoke, which stages
                            // STOP, and a stopped one gets Resume.
                            if (m.active) TextButton(onClick = { change("Stop ${m.loginId}", AdminOps.STOP, mapOf("loginId" to m.loginId)) }) { Text("Revoke") }
                            else TextButton(onClick = { change("Resume ${m.loginId}", AdminOps.RESUME, mapOf("loginId" to m.loginId)) }) { Text("Resume") }
                        }
                        if (m.locked) TextButton(onClick = { change("Unlock ${m.loginId}", AdminOps.UNLOCK, mapOf("loginId" to m.loginId)) }) { Text("Unlock") }
                    }
                    if (m.loginId != "master") FlowRow(Modifier.padding(start = 16.dp)) {
                        // Proposes the other rule: OWN becomes PASSWORD, and any other mode
                        // becomes OWN.
                        val other = if (m.signIn.mode == SignInRule.OWN) SignInRule.PASSWORD else SignInRule.OWN
                        TextButton(onClick = { change("Sign-in rule of ${m.loginId}: $other", AdminOps.SIGN_IN, mapOf("loginId" to m.loginId, "mode" to other)) }) { Text("Sign-in rule") }
                        // Flips allowed and resends the current days (comma-joined), from and to
                        // unchanged, so only the permission changes.
                        TextButton(onClick = { change("Remote work for ${m.loginId}: ${if (m.remote.allowed) "no" else m.remote.label}", AdminOps.REMOTE, mapOf("loginId" to m.loginId,
                            "allowed" to (!m.remote.allowed).toString(), "days" to m.remote.days.joinToString(","), "from" to m.remote.from, "to" to m.remote.to)) }) { Text("Remote work") }
                        // A blank Name field is described as "the Master" and sent as "".
                        TextButton(onClick = { change("Approver of ${m.loginId}: ${name.value.ifBlank { "the Master" }}", AdminOps.APPROVER, mapOf("loginId" to m.loginId, "approver" to name.value)) }) { Text("Approver") }
                        // The hub deletes only when the Login ID field holds this ID.
                        TextButton(onClick = { change("Delete ${m.loginId}", AdminOps.DELETE, mapOf("loginId" to m.loginId, "confirm" to id.value)) }) { Text("Delete") }
                        // One Unpair button per device, sending the short form of its fingerprint.
                        m.devices.forEach { fp ->
                            val short = DeviceIdentity.shortForm(fp)
                            TextButton(onClick = { change("Unpair $short from ${m.loginId}", AdminOps.REVOKE_DEVICE, mapOf("loginId" to m.loginId, "device" to short)) }) { Text("Unpair $short") }
                        }
                        Text("${m.signIn.label} · remote: ${if (m.remote.allowed) m.remote.label else "no"} · approver: ${m.approver.ifBlank { "the Master" }}",
                            Modifier.align(Alignment.CenterVertically), style = MaterialTheme.typography.bodySmall)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Trimmed and lowercased on each keystroke, so the ID never holds spaces or
                    // capitals.
                    OutlinedTextField(id.value, { id.value = it.trim().lowercase() }, label = { Text("Login ID") }, singleLine = true, modifier = Modifier.width(160.dp))
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.width(200.dp))
                    // Sends the two fields as they stand at the click.
                    OutlinedButton(onClick = { change("Add ${id.value}", AdminOps.CREATE, mapOf("loginId" to id.value, "name" to name.value)) }) { Text("Add") }
                }
            }
            else -> v.groups.forEach { g ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Group members are listed comma-joined after the address and name.
                    Text("${g.address} · ${g.name} · ${g.members.joinToString()}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { change("Remove group ${g.address}", AdminOps.GROUP_REMOVE, mapOf("address" to g.address)) }) { Text("Remove") }
                }
            }
        }
        // The staged change shows below the tabs until confirmed or cancelled.
        ask.value?.let { (what, op, args) ->
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            Text(what, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Masked, and cut to digits only, at most 8.
                OutlinedTextField(code.value, { code.value = it.filter(Char::isDigit).take(8) }, label = { Text("Admin code") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(160.dp))
                // Needs a code and no request running; busy is set before launching, which
                // disables this button and changes its label.
                Button(enabled = !busy.value && code.value.isNotEmpty(), onClick = {
                    busy.value = true; why.value = null
                    scope.launch { runRemoteAdminRequest(op, args, code, busy, done, ask, tick, why) }
                }) { Text(if (busy.value) "Working…" else "Confirm") }
                // Cancel drops only the staged change; the typed code stays.
                TextButton(onClick = { ask.value = null }) { Text("Cancel") }
            }
        }
        // Selectable, so the hub's reply can be copied.
        if (done.value.isNotEmpty()) SelectionContainer { Text(done.value) }
        why.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
