/*
 * Builds the licence settings page: a status card from LicenceState, file-dialog buttons that load
 * a licence file or the owner key, request drafts handed to onCompose, the application form, the
 * seat request text, the licence-fit list and warnings for keys that expire. The entitlement and
 * licence body are read again whenever LicenceState.version emits, so loading or removing a
 * licence redraws the card. Loading, opening the key and removal run inside the admin wrappers
 * from LocalAdmin, and their outcome goes into one message line. The application form keeps its
 * own draft, checks it on every change and allows the mail only when no red check is left.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.dalrerio.mail.core.licence.AppOffice
import com.dalrerio.mail.core.licence.AppVessel
import com.dalrerio.mail.core.licence.ApplicationChecks
import com.dalrerio.mail.core.licence.Check
import com.dalrerio.mail.core.licence.ClientType
import com.dalrerio.mail.core.licence.Entitlement
import com.dalrerio.mail.core.licence.Light
import com.dalrerio.mail.core.licence.withFit
import com.dalrerio.mail.core.text.Words
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** Settings › Licence: where this PC stands (trial days, plan, holder, end), loading or removing
 *  the licence file, request drafts, the licence application, the seat request, which licence fits,
 *  and key expiry. */
@Composable
fun LicenceScreen(onCompose: (Draft) -> Unit) {
    // Taken from the composition local; run and runFresh wrap the file and removal actions below,
    // each with a text naming the action.
    val admin = LocalAdmin.current
    // Read again whenever a licence is loaded or removed.
    val version by LicenceState.version.collectAsState()
    // Both are keyed on version, so they stay as read until the flow emits a new value.
    val e = remember(version) { LicenceState.entitlement() }
    // Null when no licence body is present; the holder lines and the renew wording depend on it.
    val body = remember(version) { LicenceState.any() }
    // Holds digits only, as filtered on input; empty means no extra seats are asked for.
    var seats by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // The fit list opened from the setup helper closes when this screen goes.
    DisposableEffect(Unit) { FitOpenDisposable() }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageTitle("Licence")
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Plan: ${e.tier.label}", fontWeight = FontWeight.SemiBold)
                // Days left are counted from LicenceState's clock and shown only while the
                // standing is TRIAL.
                if (e.standing == Entitlement.Standing.TRIAL)
                    Text("Trial: ${AppData.trialDaysLeft(LicenceState.time.now())} days left.")
                body?.let {
                    Text("Holder: ${it.customer} · licence ${it.licence} · ${it.seats} seats")
                    Text("Ends: ${KeyExpiry.date(it.until)}")
                }
                e.banner?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The AWT dialog blocks until it is closed. A cancel leaves file null, and then
            // nothing runs and the message is unchanged.
            Button(onClick = {
                val d = FileDialog(null as Frame?, "Choose the licence file", FileDialog.LOAD).apply { isVisible = true }
                val f = d.file?.let { File(d.directory, it) }
                if (f != null) admin.run("Loading a licence file") {
                    // On success the loaded licence's number and customer are shown; a refusal
                    // shows the error's message, or a fixed text when it has none.
                    message = runCatching { LicenceState.load(f.readText()) }
                        .fold({ "Licence ${it.licence} loaded for ${it.customer}." }, { it.message ?: "That licence file was refused." })
                }
            }) { Text("Load a licence file") }
            // The seller's Owner console opens only with the licence signing key this build trusts.
            IconButton(onClick = {
                val d = FileDialog(null as Frame?, "The licence signing key", FileDialog.LOAD).apply { isVisible = true }
                val f = d.file?.let { File(d.directory, it) }
                if (f != null) admin.runFresh("Loading the owner key") {
                    // A failure is turned into text by errorText and shown in the same message
                    // line.
                    message = runCatching { OwnerConsole.loadKey(f.readBytes()); "Owner console opened." }.getOrElse { errorText(it) }
                }
            }) { SectionIcon(Section.CONSOLE_OWNER, false, label = "Owner key") }
            // Removal is offered only when isHolder is true.
            if (LicenceState.isHolder) OutlinedButton(onClick = {
                admin.run("Removing the licence from this PC") { LicenceState.remove(); message = "Licence removed from this PC." }
            }) { Text("Remove it") }
        }
        // Each message is shown and also passed to CueOn.
        message?.let { CueOn(it); Text(it, color = MaterialTheme.colorScheme.primary) }

        Text("Ask for a licence", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Without a seat count the draft is the plain request; the button reads as a renewal
            // once a licence body is present.
            OutlinedButton(onClick = { onCompose(LicenceScreens.requestDraft()) }) {
                Text(if (body != null) "Ask to renew" else "Ask for a licence")
            }
            // Non-digits are dropped as typed, so the field only ever holds digits or is empty.
            OutlinedTextField(seats, { seats = it.filter(Char::isDigit) }, singleLine = true,
                label = { Text("Seats wanted") }, modifier = Modifier.width(160.dp))
            // A digit string too long for an Int parses to null and counts as 0, so the button
            // stays off and the toInt() below only runs on text that parses to a positive number.
            OutlinedButton(enabled = (seats.toIntOrNull() ?: 0) > 0, onClick = {
                onCompose(LicenceScreens.requestDraft(seats.toInt()))
            }) { Text("Ask for more seats") }
        }
        ApplyForLicence(onCompose)
        Text("Seat request for this PC", style = MaterialTheme.typography.titleSmall)
        // Selectable, so the request text can be copied out.
        SelectionContainer { Text(LicenceScreens.seatRequest(), style = MaterialTheme.typography.bodySmall) }

        // The button only sets fitOpen; after that the list is drawn in its place.
        if (SetupHelp.fitOpen) {
            Text("Which licence fits", style = MaterialTheme.typography.titleMedium)
            SetupHelp.fits().forEach { f ->
                Text(f.title, fontWeight = FontWeight.Medium)
                Text(f.why, style = MaterialTheme.typography.bodySmall)
            }
        } else OutlinedButton(onClick = { SetupHelp.fitOpen = true }) { Text("Which licence fits") }

        Text("Keys and certificates that expire", style = MaterialTheme.typography.titleMedium)
        // Checked once, when this part is first composed, and not on version changes. If the check
        // throws, the list is empty and the page reads as if nothing is close to its end.
        val warnings = remember { runCatching { KeyExpiry.check() }.getOrDefault(emptyList()) }
        if (warnings.isEmpty()) Text("Nothing is close to its end.", style = MaterialTheme.typography.bodySmall)
        warnings.forEach { w ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${w.code}  ${w.text}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // Each warning's key goes into its own renewal draft.
                OutlinedButton(onClick = { onCompose(KeyExpiry.renewalDraft(w.key)) }) { Text("Ask to renew") }
            }
        }
    }
}

/** Apply for a licence: the application filled in from this PC, every red check of the form under
 *  its field, and the mail to the seller once none is left. */
@Composable
private fun ApplyForLicence(onCompose: (Draft) -> Unit) {
    // Filled from this PC once, when the form is composed; every edit replaces app with a copy,
    // and that copy triggers the checks again.
    var app by remember { mutableStateOf(LicenceScreens.application()) }
    // The lists are kept as typed, so a comma can be typed before the next entry.
    var domains by remember { mutableStateOf(app.domains.joinToString(", ")) }
    var addresses by remember { mutableStateOf(app.addresses.joinToString(", ")) }
    // Keyed on app, so the checks are redone after each change and always match what the fields
    // show.
    val checks = remember(app) { ApplicationChecks.form(app) }
    // Splits on commas, semicolons, spaces and new lines and drops the empty pieces, so "a.com;
    // b.com, " gives a.com and b.com.
    fun list(s: String) = s.split(',', ';', ' ', '\n').filter { it.isNotBlank() }
    // Keeps only the digits, at most the first five, and reads 0 when there are none: "12 boxes"
    // gives 12 and "1234567" gives 12345.
    fun count(s: String) = s.filter(Char::isDigit).take(5).toIntOrNull() ?: 0
    // Zero shows as an empty field, so clearing a number leaves it blank instead of putting 0
    // back.
    fun shown(n: Int) = if (n > 0) n.toString() else ""

    Text("Apply for a licence", style = MaterialTheme.typography.titleMedium)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is on when the application's client type equals the fit's type; choosing
                // one applies that fit through withFit.
                SetupHelp.fits().forEach { f -> FilterChip(app.clientType == f.type, { app = app.withFit(f) }, { Text(f.title) }) }
            }
            // Red checks named plan appear under the chips.
            Reds(checks, "plan")
            AppField("Legal name of the company or person", app.legalName, checks, "legalName") { app = app.copy(legalName = it) }
            AppField("Country", app.country, checks, "country") { app = app.copy(country = it) }
            AppField("Billing address", app.billingAddress, checks, "billingAddress") { app = app.copy(billingAddress = it) }
            AppField("Contact person", app.contactName, checks, "contactName") { app = app.copy(contactName = it) }
            AppField("Their position", app.contactPosition, checks, "contactPosition") { app = app.copy(contactPosition = it) }
            AppField("Their email", app.contactEmail, checks, "contactEmail") { app = app.copy(contactEmail = it) }
            // The raw text stays in domains while the parsed list goes into app, so the field
            // keeps showing what was typed, separators included.
            AppField("Company mail domains, e.g. yourcompany.com", domains, checks, "domains") { domains = it; app = app.copy(domains = list(it)) }
            AppField("Or exact addresses for Gmail, Yahoo or Hotmail users", addresses, checks, "addresses") { addresses = it; app = app.copy(addresses = list(it)) }
            // The count section depends on the client type: mailboxes and devices for PERSONAL and
            // OFFICE, one row per office for DIRECTOR, and one row per vessel for FLEET and
            // VESSEL.
            when (app.clientType) {
                ClientType.PERSONAL, ClientType.OFFICE -> {
                    AppField("Number of mailboxes", shown(app.mailboxes), checks, "mailboxes") { app = app.copy(mailboxes = count(it)) }
                    AppField("Number of devices (PCs and tablets, the Master included)", shown(app.devices), checks, "devices") { app = app.copy(devices = count(it)) }
                }
                ClientType.DIRECTOR -> {
                    // Each row edits its own office by index through set, which assigns a copy of
                    // the list with that entry replaced.
                    app.offices.forEachIndexed { i, o ->
                        fun set(c: AppOffice) { app = app.copy(offices = app.offices.toMutableList().also { it[i] = c }) }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The office flagged as director gets its own label; the others are
                            // numbered by position, counting from 1.
                            OutlinedTextField(o.name, { set(o.copy(name = it)) }, Modifier.weight(2f), singleLine = true,
                                label = { Text(if (o.director) "Director's office" else "Office ${i + 1}") })
                            OutlinedTextField(o.domain, { set(o.copy(domain = it.trim())) }, Modifier.weight(2f), singleLine = true, label = { Text("Mail domain") })
                            OutlinedTextField(shown(o.mailboxes), { set(o.copy(mailboxes = count(it))) }, Modifier.weight(1f), singleLine = true, label = { Text("Mailboxes") })
                            OutlinedTextField(shown(o.devices), { set(o.copy(devices = count(it))) }, Modifier.weight(1f), singleLine = true, label = { Text("Devices") })
                        }
                    }
                    // A new office is appended with AppOffice defaults and is filled in through
                    // its own row.
                    TextButton({ app = app.copy(offices = app.offices + AppOffice()) }) { Text("Add an office") }
                    Reds(checks, "offices")
                }
                ClientType.FLEET, ClientType.VESSEL -> {
                    app.vessels.forEachIndexed { i, v ->
                        fun set(c: AppVessel) { app = app.copy(vessels = app.vessels.toMutableList().also { it[i] = c }) }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedTextField(v.name, { set(v.copy(name = it)) }, Modifier.weight(2f), singleLine = true, label = { Text("Vessel ${i + 1}") })
                            OutlinedTextField(v.imo, { set(v.copy(imo = it.trim())) }, Modifier.weight(1f), singleLine = true, label = { Text("IMO number") })
                            OutlinedTextField(v.domain, { set(v.copy(domain = it.trim())) }, Modifier.weight(2f), singleLine = true, label = { Text("Ship's mail domain") })
                            OutlinedTextField(shown(v.devices), { set(v.copy(devices = count(it))) }, Modifier.weight(1f), singleLine = true, label = { Text("Devices on board") })
                        }
                    }
                    // Only FLEET can add vessels; VESSEL keeps the rows it already has.
                    if (app.clientType == ClientType.FLEET) TextButton({ app = app.copy(vessels = app.vessels + AppVessel()) }) { Text("Add a vessel") }
                    Reds(checks, "vessels")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Period")
                // The period can be one or two years.
                for (y in 1..2) FilterChip(app.years == y, { app = app.copy(years = y) }, { Text(Words.n(y, "year")) })
            }
            Reds(checks, "years")
            // The four declarations of the paper form.
            listOf(
                "The details on this form are correct." to app.declCorrect,
                "I may sign for the company named above." to app.declAuthorised,
                "I accept the Eagle Mail licence terms." to app.declTerms,
                "I understand mail keeps working after the end date, but admin features stop until renewal." to app.declMailKeepsWorking,
            ).forEachIndexed { i, (text, on) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The index follows the order of the listOf above, so branches 0 to 3 must
                    // stay in step with it: correct, authorised, terms, then mail keeps working.
                    Checkbox(on, { t ->
                        app = when (i) {
                            0 -> app.copy(declCorrect = t)
                            1 -> app.copy(declAuthorised = t)
                            2 -> app.copy(declTerms = t)
                            else -> app.copy(declMailKeepsWorking = t)
                        }
                    })
                    Text(text, style = MaterialTheme.typography.bodySmall)
                }
            }
            Reds(checks, "declarations")
            // Enabled only when no check on any field is red; checks with other lights do not
            // block the mail.
            Button(enabled = checks.none { it.light == Light.RED }, onClick = { onCompose(LicenceScreens.applicationDraft(app)) }) {
                Text("Prepare the mail")
            }
        }
    }
}

/** One field of the application, with the red checks that name it. */
@Composable
private fun AppField(label: String, value: String, checks: List<Check>, field: String, onChange: (String) -> Unit) {
    // The field is marked in error when any check names it, whatever its light, while Reds lists
    // only the red ones beneath it.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) },
        isError = checks.any { it.field == field })
    Reds(checks, field)
}

/**
 * Shows the text of each red check for one field, in list order; a field with none draws nothing.
 */
@Composable
private fun Reds(checks: List<Check>, field: String) {
    checks.filter { it.field == field && it.light == Light.RED }.forEach {
        Text(it.text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
