/*
 * Builds the ship-network page in Compose. It reads Net.mode into a remembered value that is read
 * again only when a turn counter changes, then shows one of three bodies: NetworkStart before any
 * network exists, MasterTabs on the hub PC, or MemberSide on a joined PC. Starting, joining and
 * leaving bump the counter. The Master's panels read the Hub directly and remember their lists
 * keyed on Net.hubVersion, so the lists refresh when that version moves. Many actions run in
 * runCatching and show a result sentence or the exception message in a per-panel message state.
 * Longer work goes to suspend helpers launched on a remembered scope, which receive the busy,
 * result and problem states to update.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.dalrerio.mail.core.net.DeviceIdentity
import com.dalrerio.mail.core.net.Discovery
import com.dalrerio.mail.core.net.HandoverPack
import com.dalrerio.mail.core.net.Hub
import com.dalrerio.mail.core.net.HubMember
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.net.PendingOutside
import com.dalrerio.mail.core.net.Role
import com.dalrerio.mail.core.net.SignInRule
import com.dalrerio.mail.core.org.NetworkLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The ship network: become the Master's hub or join one; the Master's tabs; the member's own side. */
@Composable
fun NetworkScreen() {
    // Bumped after each role change, so the mode (read from disk) is read again.
    val turn = remember { mutableStateOf(0) }
    // The status line shows only when it is non-blank, and the start problem shows only when it is
    // non-null.
    val status by Net.status.collectAsState()
    val problem by Net.startProblem.collectAsState()
    // Net.mode is read as a plain property, not collected, so the page keeps showing the mode from
    // the last bump of turn.
    val mode = remember(turn.value) { Net.mode }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Ship network")
        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when (mode) {
            // NetworkStart calls this bump only after becomeMaster or join returns without
            // throwing.
            Net.Mode.NONE -> NetworkStart { turn.value++ }
            Net.Mode.MASTER -> MasterTabs()
            Net.Mode.MEMBER -> MemberSide()
        }
        if (mode != Net.Mode.NONE) {
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            SignInAsCard()
            // runCatching discards any failure from Net.leave, and the bump follows either way, so
            // the mode is read again even if leaving threw.
            OutlinedButton(onClick = { runCatching { Net.leave() }; turn.value++ }) { Text("Leave the network") }
        }
    }
}

/** No network yet: make this PC the Master's hub, or join one with its invite. */
@Composable
private fun NetworkStart(changed: () -> Unit) {
    // The network name starts from Net.suggestedNetworkName, and the invite starts from a pending
    // invite's uri, or empty when there is none.
    val name = remember { mutableStateOf(Net.suggestedNetworkName()) }
    val invite = remember { mutableStateOf(Net.pendingInvite?.uri.orEmpty()) }
    val password = remember { mutableStateOf("") }
    val why = remember { mutableStateOf<String?>(null) }
    val finding = remember { mutableStateOf(false) }
    val found = remember { mutableStateOf<List<Discovery.Found>>(emptyList()) }
    val searchProblem = remember { mutableStateOf("") }
    val host = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Text("Become the Master's hub", fontWeight = FontWeight.SemiBold)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each keystroke goes through cleanNetworkName with keepTrailingDot = true, and the
        // cleaned text replaces the field, so becomeMaster gets the cleaned form.
        OutlinedTextField(name.value, { name.value = Net.cleanNetworkName(it, keepTrailingDot = true) },
            label = { Text("Network name") }, singleLine = true)
        // why becomes null on success, which clears an earlier error. On failure it holds the
        // exception message, or toString() when the message is null.
        Button(onClick = {
            why.value = runCatching { Net.becomeMaster(name.value); changed() }.exceptionOrNull()?.let { it.message ?: it.toString() }
        }) { Text("Start the hub on this PC") }
    }
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Text("Join with an invite", fontWeight = FontWeight.SemiBold)
    OutlinedTextField(invite.value, { invite.value = it.trim() }, label = { Text("Invite (eaglemail://pair?…)") },
        singleLine = true, modifier = Modifier.fillMaxWidth())
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(password.value, { password.value = it }, label = { Text("Password of the login ID") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        // When PairingInvite.parse returns null, the fixed message is shown and join is not
        // called. Otherwise the same success-clears, failure-shows pattern applies.
        Button(onClick = {
            val inv = PairingInvite.parse(invite.value)
            why.value = if (inv == null) "This is not an Eagle Mail invite."
            else runCatching { Net.join(inv, password.value); changed() }.exceptionOrNull()?.let { it.message ?: it.toString() }
        }) { Text("Join") }
        // The button is disabled while finding is true. searchJoinHubs gets "ship" for the VESSEL
        // profile and "office" otherwise, along with the four states; this composable only reads
        // them afterwards.
        OutlinedButton(enabled = !finding.value, onClick = {
            finding.value = true; searchProblem.value = ""
            scope.launch { searchJoinHubs(if (AppData.profile == com.dalrerio.mail.core.plan.Profile.VESSEL) "ship" else "office", finding, found, searchProblem, host) }
        }) { Text(if (finding.value) "Looking…" else "Find the hub") }
    }
    // Each found hub is listed as "network at host:port"; the host state is passed to the search
    // but not shown here.
    found.value.forEach { Text("${it.network} at ${it.host}:${it.port}", style = MaterialTheme.typography.bodySmall) }
    if (searchProblem.value.isNotEmpty()) Text(searchProblem.value, style = MaterialTheme.typography.bodySmall)
    why.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** The Master's hub: approvals, login IDs, groups, and the hub itself. */
@Composable
private fun MasterTabs() {
    val h = Net.hub
    // Without a running hub the tabs are not drawn at all.
    if (h == null) { Text("The hub is not running."); return }
    val tab = remember { mutableStateOf(MasterTab.APPROVALS) }
    // Re-read after every save of the hub's state.
    val v by Net.hubVersion.collectAsState()
    Text("Network ${h.state.network} · the Master is ${Net.addressOf("master")}", style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
        // One chip per MasterTab entry, and the selected chip is the one equal to tab.
        MasterTab.entries.forEach { t -> FilterChip(tab.value == t, { tab.value = t }, label = { Text(t.label) }) }
    }
    when (tab.value) {
        // Approvals, LoginIds and Groups get the version so their remembered lists follow it.
        // HubPanel gets no version and refreshes its health on its own keys.
        MasterTab.APPROVALS -> Approvals(h, v)
        MasterTab.PEOPLE -> LoginIds(h, v)
        MasterTab.GROUPS -> Groups(h, v)
        MasterTab.HUB -> HubPanel(h)
    }
}

@Composable
private fun Approvals(h: Hub, v: Int) {
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Each of the four lists is read from the hub again only when v changes. Between changes the
    // row buttons act on the remembered snapshot.
    val waiting = remember(v) { h.waitingOutside() }
    val failed = remember(v) { h.failedOutside() }
    // Only reset requests with approvedAt still 0 are listed, so approved ones drop out at the
    // next version.
    val resets = remember(v) { h.resetRequests().filter { it.approvedAt == 0L } }
    val packs = remember(v) { h.packs() }
    message.value?.let { Text(it) }
    // The empty note appears only when all four lists are empty.
    if (waiting.isEmpty() && failed.isEmpty() && resets.isEmpty() && packs.isEmpty()) EmptyNote("Nothing is waiting for approval.")
    // Approving runs approveAndReport on the scope, which writes its outcome into the shared
    // message.
    waiting.forEach { p -> OutsideRow(p, h) { scope.launch { approveAndReport(p, h, message) } } }
    failed.forEach { p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Not sent: ${p.mail.subject} to ${p.mail.to} · ${p.note}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // A failed outside mail stays listed with its note until sendPendingAndReport
            // succeeds, and the result goes to the same message.
            TextButton(onClick = { scope.launch { sendPendingAndReport(h, p, message) } }) { Text("Retry") }
        }
    }
    resets.forEach { r ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${r.loginId} asks to start over with a new password", Modifier.weight(1f))
            // The reset is approved with "master" as the approver. If the exception has no
            // message, message becomes null and the line disappears.
            TextButton(onClick = { message.value = runCatching { h.approveReset(r.loginId, "master"); "Reset approved for ${r.loginId}." }.getOrElse { it.message } }) { Text("Approve") }
            TextButton(onClick = { h.refuseReset(r.loginId); message.value = "Reset refused for ${r.loginId}." }) { Text("Refuse") }
        }
    }
    packs.forEach { p -> PackRow(p, h, message) }
}

/** A handover pack waiting for the crew change: the next person's name and password, and the Master's note. */
@Composable
private fun PackRow(p: HandoverPack, h: Hub, message: MutableState<String?>) {
    // The fingerprints of the member whose login ID matches the pack, or an empty set when there
    // is no such member. Remembered per login ID, so a later device change does not show here.
    val devices = remember(p.loginId) { h.state.members.firstOrNull { it.loginId == p.loginId }?.devices.orEmpty().toSet() }
    // The fields are name, password, keep and note. keep starts with every device, so the checkbox
    // starts ticked whenever the member has any PCs.
    val input = remember(p.loginId) { mutableStateOf(HandoverInput("", "", devices, "")) }
    val i = input.value
    // Notes are cut to 200 characters, and blank notes drop the colon part. A pack of 3 mails with
    // no notes reads "A (a1) handed over 3 messages".
    Text("${p.fromName} (${p.loginId}) handed over ${p.mails.size} messages" + (if (p.notes.isBlank()) "" else ": ${p.notes.take(200)}"),
        style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(i.name, { input.value = i.copy(name = it) }, label = { Text("Next person") }, singleLine = true, modifier = Modifier.width(200.dp))
        OutlinedTextField(i.password, { input.value = i.copy(password = it) }, label = { Text("New password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(180.dp))
        OutlinedTextField(i.note, { input.value = i.copy(note = it) }, label = { Text("Note") }, singleLine = true, modifier = Modifier.width(200.dp))
        // The checkbox is all or nothing: ticking it puts back every device and unticking it
        // empties the set. With no devices it stays unticked.
        Checkbox(i.keep.isNotEmpty(), { input.value = i.copy(keep = if (it) devices else emptySet()) })
        Text("Keep its PCs")
        // The confirmation uses the login ID and toName returned by handOver. A failure shows the
        // exception message.
        Button(onClick = {
            message.value = runCatching { h.handOver(p.loginId, i.name, i.password, i.keep, i.note).let { "${it.loginId} is now ${it.toName}." } }.getOrElse { it.message }
        }) { Text("Make the crew change") }
    }
}

/** One outside mail waiting: read it, have it summarised, approve or return it. */
@Composable
private fun OutsideRow(p: PendingOutside, h: Hub, approve: () -> Unit) {
    // These states are keyed on the mail id, so a row that starts showing another mail begins with
    // an empty note, summary and problem.
    val note = remember(p.mail.id) { mutableStateOf("") }
    val summary = remember(p.mail.id) { mutableStateOf("") }
    val problem = remember(p.mail.id) { mutableStateOf("") }
    val working = remember(p.mail.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val m = p.mail
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(m.subject.ifBlank { "(no subject)" }, fontWeight = FontWeight.SemiBold)
        // The cc and file count appear only when present, for example "From x to y, cc z · 2
        // file(s)".
        Text("From ${Net.addressOf(m.from)} to ${m.to}" + (if (m.cc.isBlank()) "" else ", cc ${m.cc}") +
            (if (m.files.isEmpty()) "" else " · ${m.files.size} file(s)"), style = MaterialTheme.typography.bodySmall)
        // Only the first 600 characters of the body are shown.
        Text(m.body.take(600), style = MaterialTheme.typography.bodySmall)
        if (summary.value.isNotEmpty()) Text("AI summary: " + summary.value, style = MaterialTheme.typography.bodySmall)
        if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = approve) { Text("Approve and send") }
            OutlinedTextField(note.value, { note.value = it }, label = { Text("Note to the sender") }, singleLine = true, modifier = Modifier.width(240.dp))
            // The earlier problem is cleared first. A failure from returnToSender shows its
            // message, or nothing if the message is null.
            OutlinedButton(onClick = { problem.value = ""; runCatching { h.returnToSender(m.id, note.value) }.onFailure { problem.value = it.message.orEmpty() } }) { Text("Return") }
            // Disabled while a summary runs. approvalSummaryWork gets the subject, the sender's
            // address, the recipients and the body, and fills summary, problem and working.
            TextButton(enabled = !working.value, onClick = {
                working.value = true; problem.value = ""
                scope.launch { approvalSummaryWork(m.subject, Net.addressOf(m.from), m.to, m.cc, m.body, summary, problem, working) }
            }) { Text(if (working.value) "Summarising…" else "AI summary") }
        }
        HorizontalDivider()
    }
}

@Composable
private fun LoginIds(h: Hub, v: Int) {
    val id = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(Role.CREW) }
    val password = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // Members are read again only when v changes, like the approval lists.
    val members = remember(v) { h.state.members }
    // Each button's block returns the sentence to show. Any exception replaces it with its
    // message, which may be null and then hides the line.
    fun act(f: () -> String) { message.value = runCatching(f).getOrElse { it.message } }
    members.forEach { m ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Locked is judged against the clock at composition, so an expired lock still reads
            // "locked" until the next recomposition. Online means the login ID is in h.online.
            Text("${Net.addressOf(m.loginId)} · ${m.name} · ${m.role.name.lowercase()}" +
                (if (!m.active) " · stopped" else "") + (if (m.lockedUntil > System.currentTimeMillis()) " · locked" else "") +
                " · ${m.devices.size} device(s)" + (if (m.loginId in h.online) " · online" else ""),
                Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // The password comes from the shared Password field below the list. With that field
            // blank, the blank value is passed on and the message reports the password as removed.
            TextButton(onClick = { act { h.setPassword(m.loginId, password.value)
                if (password.value.isBlank()) "Password removed for ${m.loginId}." else "Password set for ${m.loginId}." } }) { Text("Set password") }
            // The Master's own crew change: the name typed in Name takes the Master's ID.
            if (m.role == Role.MASTER) TextButton(onClick = { act { h.handOverMaster(name.value).let { "${it.loginId} is now ${it.toName}." } } }) { Text("Crew change") }
            if (m.role != Role.MASTER) {
                TextButton(onClick = { act { h.invite(m.loginId, Net.localAddresses().firstOrNull() ?: "127.0.0.1").uri } }) { Text("Invite") }
                // A blank Name field keeps the member's current name. The role comes from the
                // chips below.
                TextButton(onClick = { act { h.editMember(m.loginId, name.value.ifBlank { m.name }, role.value); "${m.loginId} changed." } }) { Text("Edit") }
                // Outside-mail approval and the standby Master, as the hub health asks for them here.
                TextButton(onClick = { act { h.setOutsideApproval(m.loginId, !m.outsideNeedsApproval)
                    "${m.loginId}: outside mail " + if (m.outsideNeedsApproval) "goes without approval." else "needs approval." } }) {
                    // The label shows the current setting. The message above is worded from the
                    // value before the toggle, so it describes the new state.
                    Text(if (m.outsideNeedsApproval) "Outside mail: approval" else "Outside mail: free")
                }
                // Toggles standby, with the message worded from the old value in the same way.
                TextButton(onClick = { act { h.setStandby(m.loginId, !m.standby); "${m.loginId} " + if (m.standby) "is no longer the standby." else "is the standby Master." } }) {
                    Text(if (m.standby) "Standby ✓" else "Make standby")
                }
                // Only one of Revoke and Resume appears, depending on whether the member is
                // active.
                if (m.active) TextButton(onClick = { act { h.revoke(m.loginId); "${m.loginId} stopped." } }) { Text("Revoke") }
                else TextButton(onClick = { act { h.resume(m.loginId); "${m.loginId} resumed." } }) { Text("Resume") }
            }
            // Unlock appears while a lock time lies in the future or after any failed try.
            if (m.lockedUntil > System.currentTimeMillis() || m.failedTries > 0)
                TextButton(onClick = { act { h.unlock(m.loginId); "${m.loginId} unlocked." } }) { Text("Unlock") }
        }
        // The rules row reads the current Login ID, Name and E-mail fields, and reports through
        // the same act.
        if (m.role != Role.MASTER) MemberRules(h, m, id.value, name.value, email.value, ::act)
    }
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Login ID field is trimmed and lower-cased as it is typed, and Delete compares
        // against this value.
        OutlinedTextField(id.value, { id.value = it.trim().lowercase() }, label = { Text("Login ID") }, singleLine = true, modifier = Modifier.width(160.dp))
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.width(200.dp))
        OutlinedTextField(password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(180.dp))
        OutlinedTextField(email.value, { email.value = it.trim() }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.width(200.dp))
        // The chips offer every role except MASTER, so Add and Edit cannot make another Master
        // here.
        Role.entries.filter { it != Role.MASTER }.forEach { r -> FilterChip(role.value == r, { role.value = r }, label = { Text(r.name.lowercase()) }) }
        // The member is created first, then the password and e-mail are set only if typed. If a
        // later step throws, the member stays added and the message shows the error. Only the
        // Login ID field is cleared, and only on full success.
        Button(onClick = { act {
            val m = h.addMember(id.value, name.value, role.value)
            if (password.value.isNotEmpty()) h.setPassword(m.loginId, password.value)
            if (email.value.isNotEmpty()) h.setEmail(m.loginId, email.value)
            id.value = ""; "${m.loginId} added."
        } }) { Text("Add") }
    }
    message.value?.let { SelectionContainer { Text(it) } }
}

/** One crew ID's sign-in, remote-work, approver and e-mail rules, its PCs and tablet, and delete;
 *  values come from the fields below the list, as Edit's do. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MemberRules(h: Hub, m: HubMember, typedId: String, name: String, email: String, act: (() -> String) -> Unit) {
    // The buttons come first, so they keep their places while the rules text after them changes.
    FlowRow(Modifier.padding(start = 16.dp)) {
        // Any mode other than OWN switches to OWN, and OWN switches to PASSWORD. The message
        // describes the new rule by reading the old mode.
        TextButton(onClick = { act { h.setSignIn(m.loginId, SignInRule(if (m.signIn.mode == SignInRule.OWN) SignInRule.PASSWORD else SignInRule.OWN))
            "${m.loginId} signs in with " + if (m.signIn.mode == SignInRule.OWN) "the ID and password." else "an own PIN and authenticator." } }) { Text("Sign-in rule") }
        // Only allowed is flipped and the rest of the remote rule is kept. The message, again, is
        // worded from the old value.
        TextButton(onClick = { act { h.setRemoteRule(m.loginId, m.remote.copy(allowed = !m.remote.allowed))
            "${m.loginId} " + if (m.remote.allowed) "may not work remotely." else "may work remotely ${m.remote.label}." } }) { Text("Remote work") }
        // The raw Name field is sent as the approver. The message shows it trimmed and
        // lower-cased, and shows "the Master" when it is blank.
        TextButton(onClick = { act { h.setApprover(m.loginId, name)
            "Outside mail from ${m.loginId} waits for ${name.trim().lowercase().ifBlank { "the Master" }}." } }) { Text("Approver") }
        TextButton(onClick = { act { h.setEmail(m.loginId, email); "E-mail of ${m.loginId}: ${email.ifBlank { "none" }}." } }) { Text("Set e-mail") }
        // Shown only when Net.legacy is non-null. The code that arm returns is shown in the
        // message.
        Net.legacy?.let { b -> TextButton(onClick = { act { "Tablet code for ${m.loginId}: " + b.arm(m.loginId) } }) { Text("Tablet code") } }
        TextButton(onClick = { act {
            // Deleting needs the Login ID field to equal this ID exactly; otherwise only the hint
            // is shown and nothing is removed.
            if (typedId != m.loginId) "Type ${m.loginId} in Login ID to delete it." else { h.deleteMember(m.loginId); "${m.loginId} deleted." }
        } }) { Text("Delete") }
        // One Unpair button for each device fingerprint, labelled with its short form.
        m.devices.forEach { fp ->
            TextButton(onClick = { act { h.revokeDevice(m.loginId, fp); "PC ${DeviceIdentity.shortForm(fp)} unpaired from ${m.loginId}." } }) { Text("Unpair ${DeviceIdentity.shortForm(fp)}") }
        }
        // The summary comes after the buttons; a blank approver reads "the Master" and a blank
        // e-mail reads "none".
        Text("${m.signIn.label} · remote: ${if (m.remote.allowed) m.remote.label else "no"} · approver: ${m.approver.ifBlank { "the Master" }}" +
            " · e-mail: ${m.email.ifBlank { "none" }}", Modifier.align(Alignment.CenterVertically), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Groups(h: Hub, v: Int) {
    val address = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val members = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(false) }
    val head = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // Groups are read again only when v changes.
    val groups = remember(v) { h.state.groups }
    groups.forEach { g ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${Net.addressOf(g.address)} · ${g.name} · ${g.members.joinToString()}" + (if (g.head.isNotBlank()) " · head ${g.head}" else "") + if (g.role) " · role" else "",
                Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // Edit copies the group into the form, including head, which has no field of its own.
            // Saving then sends it back under the same address.
            TextButton(onClick = { address.value = g.address; name.value = g.name; members.value = g.members.joinToString(", "); role.value = g.role; head.value = g.head }) { Text("Edit") }
            // On success the message becomes null, which clears an earlier error.
            TextButton(onClick = { message.value = runCatching { h.removeGroup(g.address); null }.getOrElse { it.message } }) { Text("Remove") }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(address.value, { address.value = it.trim().lowercase() }, label = { Text("Group address") }, singleLine = true, modifier = Modifier.width(160.dp))
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.width(180.dp))
        OutlinedTextField(members.value, { members.value = it }, label = { Text("Login IDs (comma-separated)") }, singleLine = true, modifier = Modifier.weight(1f))
        Checkbox(role.value, { role.value = it })
        Text("Send as")
        Button(onClick = {
            message.value = runCatching {
                // Members are split on commas and semicolons, trimmed, and empties are dropped, so
                // "a, b;;c" gives [a, b, c].
                h.setGroup(address.value, name.value, members.value.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }, role.value, head.value)
                // On success the text fields and head are cleared, but the Send as checkbox keeps
                // its value.
                address.value = ""; name.value = ""; members.value = ""; head.value = ""; null
            }.getOrElse { it.message }
        }) { Text("Save group") }
        // Each department is planned against the current member IDs, and each plan is saved as a
        // group. The missing IDs and the per-department errors are gathered into one line, which
        // stays null when both are empty.
        TextButton(onClick = {
            val ids = h.state.members.map { it.loginId }.toSet()
            message.value = Org.org.state.departments.flatMap { d ->
                runCatching { NetworkLink.plan(Org.org, d.id, Net.network, ids).also { p -> h.setGroup(p.address, p.name, p.members, head = p.head) }.missing }
                    .getOrElse { listOf("${d.name}: ${it.message}") }
            }.takeIf { it.isNotEmpty() }?.let { "Not on the network: " + it.joinToString() }
        }) { Text("Groups from the departments") }
    }
    // Every message here is drawn in the error colour, including the list of missing IDs.
    message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** The hub's health, the port, discovery and the firewall, the standby and the v0.22 bridge. */
@Composable
private fun HubPanel(h: Hub) {
    // Null means not checked yet, so each result line appears only after its check has run.
    val port = remember { mutableStateOf<Boolean?>(null) }
    val discovery = remember { mutableStateOf<Boolean?>(null) }
    val firewall = remember { mutableStateOf<String?>(null) }
    val hubs = remember { mutableStateOf<List<Discovery.Found>?>(null) }
    val passphrase = remember { mutableStateOf("") }
    val note = remember { mutableStateOf<String?>(null) }
    val legacy = remember { mutableStateOf(Net.legacyOnSince != null) }
    val scope = rememberCoroutineScope()
    // Health is read again when the port check result or the note changes, not when hubVersion
    // changes.
    val health = remember(port.value, note.value) { h.health() }
    Text("${health.online} of ${health.members.size} devices online · ${health.queued} queued · ${health.waitingOutside} waiting for approval",
        style = MaterialTheme.typography.bodySmall)
    // Problems are judged against the current time on each composition.
    health.problems(System.currentTimeMillis()).forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // refreshHubHealth runs on the IO dispatcher and fills both result states.
        OutlinedButton(onClick = { scope.launch { withContext(Dispatchers.IO) { refreshHubHealth(port, discovery) } } }) { Text("Check port and discovery") }
        port.value?.let { Text(if (it) "Port ${h.port} reachable" else "Port ${h.port} not reachable") }
        discovery.value?.let { Text(if (it) "· discovery works" else "· discovery finds no hub") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = { scope.launch { checkFirewall(firewall) } }) { Text("Allow through the firewall") }
        // A discovery failure becomes an empty list, which shows "No hub answered."
        OutlinedButton(onClick = { scope.launch { hubs.value = runCatching { withContext(Dispatchers.IO) { discoverAll() } }.getOrDefault(emptyList()) } }) { Text("List hubs on this network") }
    }
    firewall.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    hubs.value?.let { l -> Text(if (l.isEmpty()) "No hub answered." else l.joinToString { "${it.network} at ${it.host}:${it.port}" }, style = MaterialTheme.typography.bodySmall) }
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    // standbyReady is read as a property and is not observed, so the line updates only when this
    // panel recomposes.
    Text(if (Net.standbyReady) "Standby recovery is set." else "No standby recovery passphrase yet.", style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(passphrase.value, { passphrase.value = it }, label = { Text("Recovery passphrase") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // Set is enabled from 8 characters up. The passphrase is passed as a CharArray, and the
        // field is cleared only on success. Setting note also makes health be read again.
        OutlinedButton(enabled = passphrase.value.length >= 8, onClick = {
            note.value = runCatching { Net.setStandbyPassphrase(passphrase.value.toCharArray()); passphrase.value = ""; "Passphrase set; a copy goes to the standby." }.getOrElse { it.message }
        }) { Text("Set") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox starts from whether legacyOnSince is set, and is set locally after
        // Net.setLegacy returns.
        Checkbox(legacy.value, { on -> Net.setLegacy(on); legacy.value = on })
        // The days-left suffix appears only when legacyDaysLeft is non-null.
        Text("Let v0.22 PCs connect (port 7421)" + (Net.legacyDaysLeft?.let { " · $it days left" } ?: ""))
    }
    note.value?.let { Text(it) }
}

/** This PC as a member: the password when asked, reset, handover notes, shared updates, take-over. */
@Composable
private fun MemberSide() {
    val needs by Net.needsPassword.collectAsState()
    val route by Net.route.collectAsState()
    val password = remember { mutableStateOf("") }
    val passphrase = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    val panel = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    val asked by Net.asked.collectAsState()
    val directory by Net.directory.collectAsState()
    val scope = rememberCoroutineScope()
    // When a route is set, the badge follows, and an empty badge reads "on the LAN".
    Text("This PC is ${Net.address.ifBlank { "not signed in yet" }}" + (if (route.isEmpty()) "" else " · " + Net.routeBadge.ifEmpty { "on the LAN" }), style = MaterialTheme.typography.bodySmall)
    NetShare.forMe()?.let { Text("Version ${it.version} is ready on the Master's PC: install it from About and updates.") }
    // The password row shows only while needsPassword holds a reason. Sign in clears the field
    // right away, whatever the result.
    needs?.let { why ->
        Text(why, color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            Button(onClick = { Net.signIn(password.value); password.value = "" }) { Text("Sign in") }
            // An approved reset clears this PC's sign-in; the lock then brings up the sign-in setup.
            OutlinedButton(enabled = !asking.value, onClick = {
                asking.value = true; problem.value = null
                scope.launch { askResetAndApply(asking, { Keys.emit(Shortcut.LOCK) }, problem) }
            }) { Text("Ask the Master for a reset") }
        }
    }
    // Presence comes from this login's entry in directory.first. Without an entry, no chip is
    // selected.
    val presence = directory.first.firstOrNull { it.loginId == Net.myLogin }?.presence
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A chip tap only calls setPresence; the selection moves once the directory reflects the
        // change.
        listOf("In office", "Remote", "Away").forEach { p -> FilterChip(presence == p, { Net.setPresence(p) }, label = { Text(p) }) }
    }
    // Outside mail this ID asked to send, with the Master's answer.
    asked.asReversed().forEach { a ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Entries are listed in reverse of their stored order. A blank state reads "asked",
            // and Retry appears only for "failed".
            Text("${a.mail.subject} to ${a.mail.to} · ${a.state.ifBlank { "asked" }}" + (if (a.note.isBlank()) "" else " · ${a.note}"),
                Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            if (a.state == "failed") TextButton(onClick = { Net.retryOutside(a.mail.id) }) { Text("Retry") }
        }
    }
    // Opening the panel clears the last result; sendHandoverNotes then gets the notes, busy,
    // result, panel and problem states to update.
    if (Net.canHandOver()) {
        if (!panel.value) OutlinedButton(onClick = { panel.value = true; result.value = null }) { Text("Hand over my mail") }
        else {
            OutlinedTextField(notes.value, { notes.value = it }, label = { Text("Handover notes for the next person") }, modifier = Modifier.fillMaxWidth())
            Button(enabled = !busy.value, onClick = {
                busy.value = true; problem.value = null
                scope.launch { sendHandoverNotes(notes, busy, result, panel, problem) }
            }) { Text(if (busy.value) "Sending…" else "Send the handover") }
        }
    }
    result.value?.let { Text(it) }
    problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The take-over block shows only while this PC holds a standby copy, dated with Date's default
    // text form.
    Net.standbyCopyAt?.let { at ->
        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        Text("This PC holds the standby copy of the hub from ${java.util.Date(at)}.", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(passphrase.value, { passphrase.value = it }, label = { Text("Recovery passphrase") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            OutlinedButton(onClick = {
                problem.value = runCatching { Net.takeOver(passphrase.value.toCharArray()); passphrase.value = ""; null }.getOrElse { it.message ?: it.toString() }
            }) { Text("Take over as the Master's hub") }
        }
    }
}

/** Sign in as another login ID on this PC, and back out again. */
@Composable
internal fun SignInAsCard(defaultId: String = "") {
    // While signed in as another ID, only that ID and Sign out are shown, and the form below is
    // skipped.
    val roaming by Net.roamingAs.collectAsState()
    val id = remember { mutableStateOf(defaultId) }
    val password = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A non-empty defaultId opens the form straight away, with the Login ID field filled in.
    val open = remember { mutableStateOf(defaultId.isNotEmpty()) }
    val scope = rememberCoroutineScope()
    roaming?.let { who ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Signed in as ${Net.addressOf(who)}")
            OutlinedButton(onClick = { scope.launch { signOutRoamingInBackground() } }) { Text("Sign out") }
        }
        return
    }
    if (!open.value) { TextButton(onClick = { open.value = true }) { Text("Sign in as another ID") }; return }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(id.value, { id.value = it }, label = { Text("Login ID") }, singleLine = true, modifier = Modifier.width(180.dp))
        OutlinedTextField(password.value, { password.value = it }, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(200.dp))
        // Disabled while busy. finishSignInAsCard gets the id, password, problem, busy and open
        // states to update.
        Button(enabled = !busy.value, onClick = {
            busy.value = true; problem.value = null
            scope.launch { finishSignInAsCard(id, password, problem, busy, open) }
        }) { Text(if (busy.value) "Signing in…" else "Sign in") }
    }
    problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
