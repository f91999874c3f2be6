/*
 * Draws a troubleshooting screen with two sides: the left side searches the error catalogue, and
 * the right side shows either worked examples or the page for the chosen code. The per-code state
 * (check results, the running check and the pending report) is keyed on the open code, so picking
 * another code starts it fresh. A Run check button runs the matching diagnostic in a coroutine and
 * stores the result by check id. Report stores a new incident ID, which makes the report dialog
 * appear below the row.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.errors.CheckResult
import com.dalrerio.mail.core.errors.Checks
import com.dalrerio.mail.core.errors.ErrorCatalogue
import com.dalrerio.mail.core.errors.ErrorCode
import com.dalrerio.mail.core.errors.Incident
import com.dalrerio.mail.core.help.HowTo
import com.dalrerio.mail.core.plan.Profile
import kotlinx.coroutines.launch

/** Searchable list of error codes on the left, the page for the chosen code
 *  (cause, steps, checks and report) on the right. */
@Composable
fun TroubleshootingScreen(onCompose: (Draft) -> Unit = {}) {
  var query by remember { mutableStateOf("") }
  var open by remember { mutableStateOf<ErrorCode?>(null) }
  // If reading the profile throws, runCatching turns the failure into null and the search runs
  // without a profile. The value is remembered with no key, so it is read only once while the
  // screen stays in composition.
  val profile = remember<Profile?> { runCatching { AppData.profile }.getOrNull() }
  // The search is recomputed only when the query text changes. The profile is not a key because it
  // is fixed after the first read.
  val results = remember(query) {
    if (profile == null) ErrorCatalogue.search(query)
    else ErrorCatalogue.search(query, profile)
  }
  // These three states are keyed on open, so clicking a different code discards the earlier
  // results, the running marker and any pending report.
  var checks by remember(open) { mutableStateOf<Map<String, CheckResult>>(emptyMap()) }
  var running by remember(open) { mutableStateOf<String?>(null) }
  var report by remember(open) { mutableStateOf<String?>(null) }  // the incident preview
  val scope = rememberCoroutineScope()

  Row {
    // Search + code list
    Column(Modifier.width(380.dp)) {
      PageTitle("Troubleshooting")
      LastCrashCard(onCompose)
      Spacer(Modifier.height(12.dp))
      OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(),
        label = { Text("APP-001 · authentication failed · why can’t I log in") },
        singleLine = true)
      Spacer(Modifier.height(8.dp))
      LazyColumn {
        // Clicking a row sets open, which rebuilds the keyed states above and switches the right
        // side to that code's page.
        items(results) { e ->
          ListItem(
            headlineContent = { Text("${e.code}  ${e.message}") },
            modifier = Modifier.clickable { open = e },
          )
        }
      }
    }
    Spacer(Modifier.width(32.dp))

    // The page for the chosen code
    val e = open
    if (e == null) {
      Column(Modifier.fillMaxWidth()) {
        Text("Pick a code on the left, or search by what you see.",
          style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
        Text("Each page says why it happens and what to try, with Run check buttons that " +
          "test the mail ports, the sign-in, the network port, discovery, the clock, the " +
          "sanctions lists and the last restore point. Report sends the code, the check " +
          "results and the last log lines, never your mail.",
          style = MaterialTheme.typography.bodyMedium)

        Spacer(Modifier.height(12.dp))
        Text("Worked examples", style = MaterialTheme.typography.titleMedium)
        Column(Modifier.verticalScroll(rememberScrollState())) {
          HowTo.examples.forEach { ex ->
            Spacer(Modifier.height(10.dp))
            Text(ex.title, style = MaterialTheme.typography.titleSmall)
            // The index is zero-based, so i + 1 numbers the steps from 1.
            ex.steps.forEachIndexed { i, s ->
              Text("${i + 1}. $s", style = MaterialTheme.typography.bodyMedium)
            }
          }
        }
      }
    } else {
      Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text("${e.code}  ${e.message}", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text("Why it happens", style = MaterialTheme.typography.titleSmall)
        Text(e.cause, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Text("What to try", style = MaterialTheme.typography.titleSmall)
        e.fixSteps.forEachIndexed { i, s ->
          Text("${i + 1}. $s", style = MaterialTheme.typography.bodyMedium)
        }

        // The whole check section is left out when the code lists no check ids.
        if (e.checkIds.isNotEmpty()) {
          Spacer(Modifier.height(10.dp))
          Text("Run a check", style = MaterialTheme.typography.titleSmall)
          e.checkIds.forEach { id ->
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
              // running is set before the coroutine starts. Because every button is enabled only
              // while running is null, only one check can run at a time.
              OutlinedButton(
                onClick = {
                  running = id
                  scope.launch {
                    val result = Diagnostics.run(id)
                    // Adding to the map builds a new map, so the assignment triggers
                    // recomposition. Running the same check again replaces its earlier result
                    // under the same id.
                    checks = checks + (id to result)
                    running = null
                  }
                },
                enabled = running == null,
              ) {
                // Only the button whose id matches running shows the busy label; the others stay
                // disabled but keep their own label.
                Text(if (running == id) "Checking…" else "Run check: ${Checks.label(id)}")
              }
              Spacer(Modifier.width(12.dp))
              // A result line appears only after that check has returned. ok picks the primary
              // colour, and a failure picks the error colour.
              checks[id]?.let { r ->
                Text(r.line, modifier = Modifier.weight(1f),
                  color = if (r.ok) MaterialTheme.colorScheme.primary
                          else MaterialTheme.colorScheme.error,
                  style = MaterialTheme.typography.bodySmall)
              }
            }
          }
        }
        Spacer(Modifier.height(10.dp))
        Text("Still stuck?", style = MaterialTheme.typography.titleSmall)
        Text("Report sends this code with a new incident ID, the check results and the " +
          "last log lines ${Reports.route}. You see the whole report first; it holds no " +
          "mail text, addresses, passwords or keys.",
          style = MaterialTheme.typography.bodySmall)
        // The new incident ID is stored in report, and a non-null report opens the dialog below.
        Button(onClick = { report = Incident.newId() }) { Text("Report") }
      }
    }
  }
  // The dialog sits outside the Row so it overlays the whole screen. If no code is open it falls
  // back to APP-001 with no checks, and dismissing it sets report back to null.
  report?.let { inc ->
    ReportDialog(open?.code ?: "APP-001", inc, open?.checkIds ?: emptyList(), onCompose, { report = null })
  }
}
