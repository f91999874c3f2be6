package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.errors.SupportRegister
import com.dalrerio.mail.core.licence.ApplicationEntry
import com.dalrerio.mail.core.licence.LicencePapers
import com.dalrerio.mail.core.licence.LicenceRegister
import com.dalrerio.mail.core.licence.Light
import com.dalrerio.mail.core.text.Words
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

private enum class OwnerTab(val label: String) {
    KEY("Signing key"), LICENCES("Licences"), APPLICATIONS("Applications"), SELLER("Seller details"), SUPPORT("Support inbox")
}

/** Open dialog for one file; its bytes, or null if cancelled. */
private fun pickFile(title: String): ByteArray? {
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).also { it.isVisible = true }
    val file = dialog.file ?: return null
    return File(dialog.directory, file).readBytes()
}

/** The owner's console: the licence signing key, the register, the application desk, the
 *  seller's details and the support inbox. The shell shows it only while OwnerConsole.shown; no
 *  key ships with the program, and a key the build does not trust is refused on load. */
@Composable
fun OwnerConsoleScreen() {
    val tab = remember { mutableStateOf(if (OwnerConsole.keyLoaded) OwnerTab.APPLICATIONS else OwnerTab.KEY) }
    val v = OwnerConsole.version.collectAsState().value
    val problem = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val act: (() -> Unit) -> Unit = { f -> problem.value = ""; note.value = ""; runCatching(f).onFailure { problem.value = it.message.orEmpty() } }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Owner console")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            OwnerTab.entries.forEach { t -> FilterChip(tab.value == t, { tab.value = t; problem.value = "" }, label = { Text(t.label) }) }
        }
        if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
        if (note.value.isNotEmpty()) Text(note.value, color = MaterialTheme.colorScheme.primary)
        when (tab.value) {
            OwnerTab.KEY -> {
                Text(if (OwnerConsole.keyLoaded) "The licence signing key is loaded on this PC." else "No signing key on this PC.")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Button(onClick = { act { pickFile("The licence signing key (DER)")?.let { OwnerConsole.loadKey(it); note.value = "Key loaded." } } }) { Text("Load key…") }
                    if (OwnerConsole.keyLoaded) OutlinedButton(onClick = { act { OwnerConsole.forgetKey() } }) { Text("Forget key") }
                }
            }
            OwnerTab.LICENCES -> LicencesTab(v, act, note)
            OwnerTab.APPLICATIONS -> ApplicationsTab(v, act, note)
            OwnerTab.SELLER -> SellerTab(act, note)
            OwnerTab.SUPPORT -> SupportTab(v, act, note)
        }
    }
}

@Composable
private fun LicencesTab(v: Int, act: (() -> Unit) -> Unit, note: androidx.compose.runtime.MutableState<String>) {
    val all = remember(v) { runCatching { OwnerConsole.register.all() }.getOrDefault(emptyList()) }
    val reason = remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = { act { RecordsDesk.saveFile("Save the revocation list", "revoked.txt", OwnerConsole.revokeList().toByteArray()) } }) { Text("Revocation list") }
        OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Reason, when revoking") }, singleLine = true, modifier = Modifier.width(300.dp))
    }
    if (all.isEmpty()) Text("No licences yet: they are signed from the Applications tab.")
    all.forEach { l ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${l.id} · ${l.customer} · ${l.status}" + if (l.perpetual) "" else " · until ${ProfileDesk.dateText(l.until)}", Modifier.weight(1f))
            if (l.status == "active") {
                TextButton(onClick = { act { val text = OwnerConsole.fileAgain(l); RecordsDesk.saveFile("Save the licence", "${l.id}.lic", text.toByteArray()) } }) { Text("File") }
                TextButton(onClick = {
                    act {
                        val issued = OwnerConsole.renew(l, 365, l.body?.seats ?: 1, LicenceRegister.Money())
                        RecordsDesk.saveFile("Save the renewed licence", "${issued.licence.id}.lic", issued.text.toByteArray())
                        OwnerConsole.version.value++
                    }
                }) { Text("Renew a year") }
                TextButton(onClick = { act { OwnerConsole.revoke(l, reason.value, ""); note.value = "${l.id} revoked." } }) { Text("Revoke") }
            }
        }
    }
}

@Composable
private fun ApplicationsTab(v: Int, act: (() -> Unit) -> Unit, note: androidx.compose.runtime.MutableState<String>) {
    val all = remember(v) { runCatching { OwnerApps.desk.all() }.getOrDefault(emptyList()) }
    val open = remember { mutableStateOf<String?>(null) }
    val bump: () -> Unit = { OwnerConsole.version.value++ }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(onClick = { act { note.value = "${Words.n(OwnerApps.scanMail(), "new application")}." } }) { Text("Scan mail") }
        OutlinedButton(onClick = {
            act {
                pickFile("An application file")?.let { b ->
                    OwnerApps.desk.upload(String(b), "upload").getOrThrow(); bump()
                }
            }
        }) { Text("Upload…") }
    }
    if (all.isEmpty()) Text("No applications yet.")
    all.forEach { e ->
        val s = OwnerApps.desk.signal(e)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${s.light.name.lowercase()} · ${e.title} · ${e.status.name.lowercase()}", Modifier.weight(1f),
                color = if (s.light == Light.RED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
            TextButton(onClick = { open.value = if (open.value == e.id) null else e.id }) { Text(if (open.value == e.id) "Close" else "Open") }
        }
        if (open.value == e.id) ApplicationPanel(e, act, note, bump)
        HorizontalDivider()
    }
}

@Composable
private fun ApplicationPanel(e: ApplicationEntry, act: (() -> Unit) -> Unit, note: androidx.compose.runtime.MutableState<String>, bump: () -> Unit) {
    val desk = OwnerApps.desk
    val reason = remember(e.id) { mutableStateOf("") }
    Text(desk.plainSummary(e), style = MaterialTheme.typography.bodySmall)
    desk.checks(e).forEach { c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${c.light.name.lowercase()} · ${c.text}", Modifier.weight(1f).padding(start = 12.dp), style = MaterialTheme.typography.bodySmall)
            if (c.tickable) TextButton(onClick = { act { desk.tick(e, c.id); bump() } }) { Text("In order") }
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = {
            act {
                val (_, pf) = desk.issueProForma(e)
                RecordsDesk.saveFile("Save the pro forma", "${pf.number}.pdf", LicencePapers.proFormaPdf(pf))
                Drafts.pending = OwnerApps.draftOf(desk.proFormaMail(desk.get(e.id) ?: e, pf))
                bump()
            }
        }) { Text("Pro forma") }
        OutlinedButton(onClick = { act { desk.claimPaid(e); bump() } }) { Text("Payment in") }
        Button(onClick = {
            act {
                val (signed, _) = desk.sign(e)
                Drafts.pending = OwnerApps.draftOf(desk.licenceMail(signed))
                desk.markSent(signed); bump()
                note.value = "Signed: the licence mail is open to send."
            }
        }) { Text("Sign and send") }
        OutlinedButton(onClick = { act { val d = desk.needsInfoMail(e); desk.needsInfo(e); Drafts.pending = OwnerApps.draftOf(d); bump() } }) { Text("Needs info") }
        OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Why declined") }, singleLine = true, modifier = Modifier.width(220.dp))
        OutlinedButton(onClick = { act { desk.decline(e, reason.value); bump() } }) { Text("Decline") }
    }
}

@Composable
private fun SellerTab(act: (() -> Unit) -> Unit, note: androidx.compose.runtime.MutableState<String>) {
    val s = remember { runCatching { OwnerApps.desk.seller() }.getOrNull() }
    if (s == null) { Text("Load the signing key first."); return }
    val fields = remember {
        listOf("Name" to s.name, "Address" to s.address, "State" to s.state, "State code" to s.stateCode, "GSTIN" to s.gstin,
            "Email" to s.email, "Phone" to s.phone, "Bank (India)" to s.bankIndia, "UPI" to s.upi, "Bank (abroad)" to s.bankAbroad,
            "LUT" to s.lut, "Forwards from" to s.forwardsFrom).map { (l, v) -> l to mutableStateOf(v) }
    }
    fields.forEach { (label, state) ->
        OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    Button(onClick = {
        act {
            val x = fields.map { it.second.value.trim() }
            OwnerApps.desk.saveSeller(s.copy(name = x[0], address = x[1], state = x[2], stateCode = x[3], gstin = x[4], email = x[5],
                phone = x[6], bankIndia = x[7], upi = x[8], bankAbroad = x[9], lut = x[10], forwardsFrom = x[11]))
            note.value = "Saved."
        }
    }) { Text("Save") }
}

@Composable
private fun SupportTab(v: Int, act: (() -> Unit) -> Unit, note: androidx.compose.runtime.MutableState<String>) {
    val all = remember(v) { runCatching { OwnerConsole.support.all() }.getOrDefault(emptyList()) }
    Button(onClick = { act { note.value = "${Words.n(OwnerConsole.scanReports(), "new report")}." } }) { Text("Scan for reports") }
    Text(OwnerConsole.support.countsByCode().joinToString(" · ") { "${it.first}: ${it.second}" }, style = MaterialTheme.typography.labelMedium)
    all.forEach { r ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${r.code} · ${r.from} · ${r.appVersion} · ${r.status.label}", Modifier.weight(1f))
            SupportRegister.Status.entries.filter { it != r.status && it != SupportRegister.Status.FIXED }.forEach { st ->
                TextButton(onClick = { act { OwnerConsole.support.setStatus(r.id, st, "", AppData.user); OwnerConsole.version.value++ } }) { Text(st.label) }
            }
        }
    }
}
