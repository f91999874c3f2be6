/*
 * An About screen that holds all update state in remembered Compose states. The update check, an
 * install from a file, a download-and-install, going back, and shared network installs each raise
 * `busy` and work on a coroutine or inside admin.run. Their outcome lands in the single `note`
 * shown under the buttons. Every change that alters the installation goes through admin.run with a
 * description of the action. Below the update controls come the startup checkbox, the release
 * history and the planned items.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.about.ReleaseNotes
import com.dalrerio.mail.core.update.Release
import com.dalrerio.mail.core.update.SharedUpdate
import com.dalrerio.mail.core.update.UpdateCheck
import com.dalrerio.mail.core.update.UpdateRoute
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Help › About and updates: the version, release notes, the update check and install, going
 *  back, updates shared over the network, and starting with the system. */
@Composable
fun AboutScreen() {
    val admin = LocalAdmin.current
    val scope = rememberCoroutineScope()
    // The result starts as UpToDate but is shown only once `checked` is set, so this default is
    // never shown before a check has run.
    val result = remember { mutableStateOf<UpdateCheck.Result>(UpdateCheck.Result.UpToDate) }
    val busy = remember { mutableStateOf(false) }
    // Both values are filled by loadUpdateCheck. The Download and install button appears only when
    // both are non-null.
    val askDownload = remember { mutableStateOf<Release?>(null) }
    val askRoute = remember { mutableStateOf<UpdateRoute?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    var checked by remember { mutableStateOf(false) }
    var early by remember { mutableStateOf(Updates.early) }
    var startup by remember { mutableStateOf(Startup.enabled()) }
    // Read once while the screen stays composed (remember has no key). If listing the network
    // fails, the result is an empty list instead of an error.
    val shared = remember { runCatching { NetShare.offered() }.getOrDefault(emptyList()) }
    // A null result, including a failed lookup, hides the Go back button.
    val backTo = remember { runCatching { InPlaceUpdate.goBackTarget() }.getOrNull() }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageTitle("About and updates")
        Text("Eagle Mail ${Backups.APP_VERSION}", fontWeight = FontWeight.SemiBold)

        Text("Updates", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The channel and the checkbox change only inside admin.run, so the box moves only
            // once the admin action has run.
            Checkbox(early, { on -> admin.run("Changing the update channel") { Updates.early = on; early = on } })
            Text("Take early builds")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These states are set before the launch so both buttons disable and the old note
            // clears at once. The check receives the states it fills.
            Button(enabled = !busy.value, onClick = {
                busy.value = true; checked = true; note.value = null
                scope.launch { loadUpdateCheck(result, busy, askDownload, askRoute) }
            }) { Text("Check for updates") }
            OutlinedButton(enabled = !busy.value, onClick = {
                val d = FileDialog(null as Frame?, "Choose an update package", FileDialog.LOAD).apply { isVisible = true }
                val f = d.file?.let { File(d.directory, it) }
                if (f != null) admin.run("Installing an update from a file") {
                    busy.value = true
                    scope.launch {
                        // The install runs on the IO dispatcher. runCatching turns either outcome
                        // into the note text, and a failure with no message gets the generic text.
                        note.value = withContext(Dispatchers.IO) {
                            runCatching { "Eagle Mail ${Updates.installFile(f)} is ready. Restart to use it." }
                                .getOrElse { it.message ?: "The update could not be installed." }
                        }
                        // runCatching catches any failure, so this line is reached on both
                        // outcomes and the buttons are enabled again.
                        busy.value = false
                    }
                }
            }) { Text("Install from a file") }
        }
        // The result is hidden while work is running and until the first check has been started.
        if (checked && !busy.value) Text(when (val r = result.value) {
            is UpdateCheck.Result.UpToDate -> "Eagle Mail is up to date."
            is UpdateCheck.Result.Available -> "Eagle Mail ${r.release.version} is available" +
                (askRoute.value?.let { ": " + routeWords(it) } ?: "") + "."
            is UpdateCheck.Result.Failed -> r.message
        })
        val release = askDownload.value
        val route = askRoute.value
        if (release != null && route != null) Button(enabled = !busy.value, onClick = {
            admin.run("Installing Eagle Mail ${release.version}") {
                busy.value = true
                scope.launch {
                    // installRouteFailure yields a throwable or null. On null the note stays null,
                    // so a successful install shows no message here.
                    note.value = withContext(Dispatchers.IO) { installRouteFailure(route, release) }
                        ?.let { it.message ?: "The update could not be installed." }
                    busy.value = false
                }
            }
        }) { Text("Download and install") }
        if (backTo != null) OutlinedButton(onClick = {
            admin.run("Going back to Eagle Mail $backTo") {
                // goBack runs directly inside the click's admin action, not on a coroutine.
                note.value = runCatching { "Went back to ${InPlaceUpdate.goBack()}. Restart to use it." }
                    .getOrElse { it.message ?: "Could not go back." }
            }
        }) { Text("Go back to $backTo") }
        // Each offer is a pair; only the shared update is used.
        shared.forEach { (u: SharedUpdate, _) ->
            OutlinedButton(enabled = !busy.value, onClick = {
                admin.run("Installing the shared update ${u.name}") {
                    busy.value = true
                    scope.launch { installAndReport(u, note, busy) }
                }
            }) { Text("Install ${u.name} from the network") }
        }
        note.value?.let { CueOn(it); Text(it, color = MaterialTheme.colorScheme.primary) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Startup.set returns the state it ends up in, and that value, not the requested one,
            // drives the box.
            Checkbox(startup, { on -> startup = Startup.set(on) })
            Text("Start Eagle Mail with Windows")
        }

        Text("What's new", style = MaterialTheme.typography.titleMedium)
        ReleaseNotes.HISTORY.forEach { r ->
            Text("${r.version} (build ${ReleaseNotes.buildShown(r, Backups.APP_VERSION, 0)}) · ${r.date}",
                fontWeight = FontWeight.Medium)
            r.highlights.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        }
        Text("Planned", style = MaterialTheme.typography.titleMedium)
        ReleaseNotes.PLANNED.forEach { p ->
            Text(p.title, fontWeight = FontWeight.Medium)
            Text(p.detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}
