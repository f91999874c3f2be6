package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.licence.Entitlement
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** Settings › Licence: where this PC stands (trial days, plan, holder, end), loading or removing
 *  the licence file, request drafts, the seat request, which licence fits, and key expiry. */
@Composable
fun LicenceScreen(onCompose: (Draft) -> Unit) {
    val admin = LocalAdmin.current
    // Read again whenever a licence is loaded or removed.
    val version by LicenceState.version.collectAsState()
    val e = remember(version) { LicenceState.entitlement() }
    val body = remember(version) { LicenceState.any() }
    var seats by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // The fit list opened from the setup helper closes when this screen goes.
    DisposableEffect(Unit) { FitOpenDisposable() }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageTitle("Licence")
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Plan: ${e.tier.label}", fontWeight = FontWeight.SemiBold)
                if (e.standing == Entitlement.Standing.TRIAL)
                    Text("Trial: ${AppData.trialDaysLeft()} days left.")
                body?.let {
                    Text("Holder: ${it.customer} · licence ${it.licence} · ${it.seats} seats")
                    Text("Ends: ${KeyExpiry.date(it.until)}")
                }
                e.banner?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                val d = FileDialog(null as Frame?, "Choose the licence file", FileDialog.LOAD).apply { isVisible = true }
                val f = d.file?.let { File(d.directory, it) }
                if (f != null) admin.run("Loading a licence file") {
                    message = runCatching { LicenceState.load(f.readText()) }
                        .fold({ "Licence ${it.licence} loaded for ${it.customer}." }, { it.message ?: "That licence file was refused." })
                }
            }) { Text("Load a licence file") }
            if (LicenceState.isHolder) OutlinedButton(onClick = {
                admin.run("Removing the licence from this PC") { LicenceState.remove(); message = "Licence removed from this PC." }
            }) { Text("Remove it") }
        }
        message?.let { CueOn(it); Text(it, color = MaterialTheme.colorScheme.primary) }

        Text("Ask for a licence", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { onCompose(LicenceScreens.requestDraft()) }) {
                Text(if (body != null) "Ask to renew" else "Ask for a licence")
            }
            OutlinedTextField(seats, { seats = it.filter(Char::isDigit) }, singleLine = true,
                label = { Text("Seats wanted") }, modifier = Modifier.width(160.dp))
            OutlinedButton(enabled = (seats.toIntOrNull() ?: 0) > 0, onClick = {
                onCompose(LicenceScreens.requestDraft(seats.toInt()))
            }) { Text("Ask for more seats") }
        }
        Text("Seat request for this PC", style = MaterialTheme.typography.titleSmall)
        SelectionContainer { Text(LicenceScreens.seatRequest(), style = MaterialTheme.typography.bodySmall) }

        if (SetupHelp.fitOpen) {
            Text("Which licence fits", style = MaterialTheme.typography.titleMedium)
            SetupHelp.fits().forEach { f ->
                Text(f.title, fontWeight = FontWeight.Medium)
                Text(f.why, style = MaterialTheme.typography.bodySmall)
            }
        } else OutlinedButton(onClick = { SetupHelp.fitOpen = true }) { Text("Which licence fits") }

        Text("Keys and certificates that expire", style = MaterialTheme.typography.titleMedium)
        val warnings = remember { runCatching { KeyExpiry.check() }.getOrDefault(emptyList()) }
        if (warnings.isEmpty()) Text("Nothing is close to its end.", style = MaterialTheme.typography.bodySmall)
        warnings.forEach { w ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${w.code}  ${w.text}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { onCompose(KeyExpiry.renewalDraft(w.key)) }) { Text("Ask to renew") }
            }
        }
    }
}
