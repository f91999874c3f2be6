/*
 * Composables that show error and crash cards and a preview dialog for reporting them. Each card
 * keeps a `report` flag, and setting it opens ReportDialog with an error code, an incident id and
 * a list of check ids. The dialog runs ReportChecks off the UI thread unless Robot.quiet is set,
 * and it rebuilds the report from the user's note and the check results. Reports.send then shows
 * either its returned message or the failure text in place of the buttons. Before their dialog
 * opens, the crash cards add the first lines of the crash text to AppLog under the same incident
 * id.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.errors.CheckResult
import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.errors.ErrorCatalogue
import com.dalrerio.mail.core.errors.Incident
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The error report preview. The user sees exactly what the report holds,
 *  can add a note, and then sends it. */
@Composable
fun ReportDialog(
    code: String, incident: String, checkIds: List<String>,
    onCompose: (Draft) -> Unit, onDone: () -> Unit,
) {
    var note by remember { mutableStateOf("") }
    // Null means the checks are still running, and Create report stays disabled until this is set;
    // quiet mode sets it to an empty list.
    var checks by remember { mutableStateOf<List<CheckResult>?>(null) }
    // Null until Create report is pressed; once set, the confirm button becomes Close and Cancel
    // is no longer shown.
    var result by remember { mutableStateOf<String?>(null) }
    // Keyed on code only, so the checks run once for each code shown and not again when only the
    // incident or checkIds change.
    LaunchedEffect(code) {
        // quiet mode skips the checks; otherwise they run off the UI thread
        checks = if (Robot.quiet) emptyList()
                 else withContext(Dispatchers.IO) { ReportChecks(checkIds).run() }
    }
    // Rebuilt on every change to the note or checks, so the preview follows each keystroke; while
    // the checks run, the report is built with an empty list.
    val report = remember(note, checks) {
        Reports.build(code, incident, note, checks ?: emptyList())
    }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Report $code · incident $incident") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "This is exactly what goes ${Reports.route}. It holds no mail text, addresses, passwords or keys.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = note, onValueChange = { note = it.take(1500) },
                    label = { Text("In your own words:") }, modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                Spacer(Modifier.height(8.dp))
                if (checks == null)
                    Text("Running the checks…", style = MaterialTheme.typography.bodySmall)
                SelectionContainer {
                    // The body has its own scroll capped at 320 dp inside the dialog's scrolling
                    // column, and SelectionContainer lets the user copy it.
                    Text(report.body(), Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                         fontFamily = FontFamily.Monospace,
                         style = MaterialTheme.typography.bodySmall)
                }
                // Shows the message from Reports.send, or the error text if the send threw.
                result?.let { Spacer(Modifier.height(8.dp)); Text(it, fontWeight = FontWeight.SemiBold) }
            }
        },
        confirmButton = {
            if (result == null)
                Button(onClick = {
                    result = runCatching { Reports.send(report, onCompose) }
                        .fold({ msg -> msg }, { e -> "It could not be sent: ${e.message}" })
                }, enabled = checks != null) { Text("Create report") }
            else TextButton(onClick = onDone) { Text("Close") }
        },
        dismissButton = {
            if (result == null) TextButton(onClick = onDone) { Text("Cancel") }
        },
    )
}

/** The full error-card treatment: code, incident and report button. */
@Composable
fun ErrorCard(e: EagleError, onCompose: (Draft) -> Unit, modifier: Modifier = Modifier) {
    var report by remember { mutableStateOf(false) }
    // Keyed on e, so the profile lookup runs again only for a new error; if forProfile throws, the
    // unchanged e.code is used.
    val page = remember(e) {
        runCatching { e.code.forProfile(AppData.profile) }.getOrDefault(e.code)
    }
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.padding(12.dp)) {
            Text("${page.code}  ${page.message}",
                color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold)
            // Shows only the first fix step of the page.
            Text("Incident ${e.incident} · ${page.fixSteps.first()}",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { report = true }) { Text("Report this") }
            }
        }
    }
    // Passes the page's code and checkIds, which may differ from e.code's after the profile
    // lookup; closing the dialog only clears the flag.
    if (report) ReportDialog(page.code, e.incident, page.checkIds, onCompose) { report = false }
}

/** The previous-run crash card: shown when AppLog holds a crash from the
 *  last run, with a button to report it. */
@Composable
fun LastCrashCard(onCompose: (Draft) -> Unit) {
    // inert in quiet mode
    val crash = remember {
        // Read once when the card enters composition; a null result returns before anything is
        // drawn.
        if (Robot.quiet) null else AppLog.lastCrash()
    } ?: return
    var report by remember { mutableStateOf(false) }
    // Fixed for the card's lifetime, so the log entry and the dialog title share one incident id.
    val incident = remember { Incident.newId() }
    Card(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            // orEmpty keeps this at "" when the crash text has no lines.
            val first = crash.lineSequence().firstOrNull().orEmpty()
            // Keeps the text before the first " thread"; for example "abc thread xyz" becomes
            // "abc", and a line without " thread" is shown whole.
            Text("Eagle Mail stopped unexpectedly on ${first.substringBefore(" thread")}",
                fontWeight = FontWeight.SemiBold)
            Text(
                "The crash log holds the error and the last 30 things done (screens opened, " +
                    "confirmation lines), never mail text. Send it to the Eagle Mail team in " +
                    "one tap.",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(onClick = { report = true }, modifier = Modifier.padding(top = 6.dp)) {
                Text("Send crash report")
            }
        }
    }
    if (report) {
        // The effect leaves composition when report turns false, so each opening of the dialog
        // adds one log entry made of up to 40 crash lines joined by " | ".
        LaunchedEffect(Unit) { AppLog.add("Crash details for incident $incident: ${crash.lines().take(40).joinToString(" | ")}") }
        // Closing only hides the dialog, and the card stays on screen.
        ReportDialog("APP-001", incident, emptyList(), onCompose) { report = false }
    }
}

/** Shows the crash AppLog hands over, with report and dismiss actions. */
@Composable
fun CrashCard(onCompose: (Draft) -> Unit) {
    // takeCrash runs only as the initial state value; Dismiss sets the state to null, which hides
    // the card.
    var crash by remember { mutableStateOf(if (Robot.quiet) null else AppLog.takeCrash()) }
    val c = crash ?: return
    var report by remember { mutableStateOf(false) }
    val incident = remember { Incident.newId() }
    // Looked up on every recomposition; the second fix step is shown below.
    val page = ErrorCatalogue.get("APP-001")
    Card(Modifier.fillMaxWidth().padding(24.dp, 8.dp), colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("APP-001  ${page.message}",
                    color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold)
                val first = c.lineSequence().firstOrNull().orEmpty()
                Text("Last time: $first · incident $incident · ${page.fixSteps[1]}",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(onClick = { report = true }) { Text("Report") }
            Spacer(Modifier.padding(4.dp))
            TextButton(onClick = { crash = null }) { Text("Dismiss") }
        }
    }
    if (report) {
        // Logs up to 12 crash lines, fewer than the 40 lines used by LastCrashCard.
        LaunchedEffect(Unit) { AppLog.add("Crash details for incident $incident: ${c.lines().take(12).joinToString(" | ")}") }
        // Closing the dialog also clears the crash, so the card goes away after a report.
        ReportDialog("APP-001", incident, emptyList(), onCompose) { report = false; crash = null }
    }
}
