package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.AiSource
import kotlinx.coroutines.launch
import java.io.File
import javax.swing.JFileChooser

@Composable
fun OfflineAiCard() {
    val admin = LocalAdmin.current
    val version = OfflineAiDesk.version // drive re-reads off the engine's state
    // prefs is seeded from Ai.prefs once; each change below reads Ai.prefs back after Ai.update so
    // the card shows what was stored.
    val prefsState = remember { mutableStateOf(Ai.prefs) }
    var prefs by prefsState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()
    // check and ready are worked out again only when version changes, so they follow an install or
    // removal instead of keeping their first values.
    val check = remember(version) { OfflineAiDesk.pcCheck() }
    val ready = remember(version) { OfflineAiDesk.ready() }

    Card(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Offline AI on this PC",
                style = MaterialTheme.typography.titleMedium)
            // The chosen source needs offline AI, but it is not ready here.
            if (!ready && prefs.source != AiSource.CLAUDE) {
                Text("AI work is set to " +
                    "\"" + prefs.source.label + "\", but offline AI is " +
                    "not ready on this PC, so " + (if (prefs.source ==
                        AiSource.OFFLINE) "AI is off: nothing is sent " +
                        "to Claude" else "Claude does the work") + ".",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
                // Switching to Claude is offered only with a key, since the Claude chip below is
                // disabled without one.
                if (Ai.hasKey) OutlinedButton(
                    onClick = {
                        admin.run("Changing where AI work is done") {
                            Ai.update { copy(source = AiSource.CLAUDE) }
                            prefs = Ai.prefs
                        }
                    },
                ) { Text("Use Claude instead") }
            }
            // Without the plan only this note is shown, though the not-ready warning above still
            // appears.
            if (!OfflineAiDesk.allowed()) {
                Text("Offline AI comes with the Enterprise plan.",
                    style = MaterialTheme.typography.bodySmall)
            } else {
                Text("Runs on this PC: mail never leaves it and there is " +
                    "no cost per use. One download of about 2.6 GB (or a " +
                    "copy from a USB stick). Needs Windows 10 or 11 " +
                    "(64-bit), 8 GB of memory (16 GB recommended), a " +
                    "processor with AVX2 and 5 GB of free disk. Answers " +
                    "are slower and simpler than Claude's, so they are " +
                    "marked " + "\"" + "Offline AI: check before use" +
                    "\".", style = MaterialTheme.typography.bodySmall)
                // Problems that block offline AI on this PC, then warnings.
                for (problem in check.problems) Text(problem,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
                for (warning in check.warnings) Text(warning,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall)
                // An empty status shows nothing.
                if (OfflineAiDesk.status.isNotEmpty())
                    Text(OfflineAiDesk.status,
                        style = MaterialTheme.typography.labelMedium)
                // A null progress hides the bar.
                OfflineAiDesk.progress?.let { p ->
                    val fraction = remember(p) { { p } }
                    LinearProgressIndicator(
                        progress = fraction,
                        modifier = Modifier.fillMaxWidth())
                }
                // Until offline AI is ready, only the two setup paths are offered; after that, the
                // source choice, switches and checks replace them.
                if (!ready) {
                    Row(horizontalArrangement =
                        Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                admin.run("Setting up offline AI") {
                                    // busy is set before the work starts and cleared when it
                                    // returns, and it disables the buttons so a second run cannot
                                    // start meanwhile.
                                    busy = true
                                    // Work launched in this scope is cancelled if the card leaves
                                    // the composition.
                                    scope.launch {
                                        message = OfflineAiDesk.install()
                                        busy = false
                                    }
                                }
                            },
                            enabled = check.ok && !busy,
                        ) { Text("Download and set up (about 2.6 GB)") }
                        OutlinedButton(
                            onClick = {
                                val folder = pickFolder(
                                    "Choose the offline AI folder on the USB stick"
                                )
                                if (folder != null) {
                                    admin.run(
                                            "Setting up offline AI from a folder") {
                                        busy = true
                                        scope.launch {
                                            message = OfflineAiDesk.installFrom(folder)
                                            busy = false
                                        }
                                    }
                                }
                            }, enabled = check.ok && !busy,
                        ) { Text("Set up from a USB stick folder") }
                    }
                } else {
                    Text("Offline AI is set up.",
                        style = MaterialTheme.typography.bodyMedium)

                    // Which engine does the work.
                    Text("Where AI work is done",
                        style = MaterialTheme.typography.titleSmall)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per AiSource entry; the selected one is the stored source.
                        for (s in AiSource.entries) FilterChip(
                            selected = prefs.source == s,
                            onClick = {
                                admin.run(
                                        "Changing where AI work is done") {
                                    Ai.update {
                                        copy(source = s)
                                    }
                                    prefs = Ai.prefs
                                }
                            },
                            label = { Text(s.label) },
                            // Claude can only be picked with a key.
                            enabled = s != AiSource.CLAUDE
                                || Ai.hasKey,
                        )
                    }
                    // Per-account switches are shown only without a key.
                    if (!Ai.hasKey) {
                    Text("AI on these accounts",
                        style = MaterialTheme.typography.titleSmall)
                    for (acc in Accounts.all()) Row(
                        verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = acc.id in prefs.accounts,
                            onCheckedChange = { on: Boolean ->
                                admin.run(
                                    "${if (on) "Turning on" else "Turning off"}" +
                                        " offline AI for ${acc.email}") {
                                    // Turning on adds the account id, turning off removes it.
                                    Ai.update { copy(accounts =
                                    if (on) accounts + acc.id else
                                    accounts - acc.id) }
                                    prefs = Ai.prefs
                                }
                            },
                            modifier = Modifier.labelled(
                                "Offline AI for ${acc.email}"),
                        )
                        Text(acc.email)
                    }
                    }
                    Row(horizontalArrangement =
                        Arrangement.spacedBy(8.dp)) {
                        // The checks run without admin.run, unlike setup, source changes and
                        // removal.
                        OutlinedButton(
                            onClick = {
                                busy = true
                                scope.launch {
                                    message = OfflineAiDesk.check()
                                    busy = false
                                }
                            },
                            enabled = !busy,
                        ) { Text("Check it works") }
                        OutlinedButton(
                            onClick = {
                                val folder = pickFolder(
                                    "Choose a folder on the USB stick")
                                if (folder != null) {
                                    busy = true
                                    scope.launch {
                                        message = OfflineAiDesk.check(folder)
                                        busy = false
                                    }
                                }
                            },
                            enabled = !busy,
                        ) { Text("Check from a USB stick") }
                        OutlinedButton(
                            onClick = {
                                admin.run("Removing offline AI") {
                                    // busy disables this button, so removal cannot start during a
                                    // check.
                                    OfflineAiDesk.remove()
                                    // Without a key, fall back to Claude as the source.
                                    if (!Ai.hasKey)
                                        Ai.update { copy(
                                            source = AiSource.CLAUDE) }
                                    prefs = Ai.prefs
                                }
                            },
                            enabled = !busy,
                        ) { Text("Remove") }
                    }
                }
                // The last result stays shown until another action replaces it.
                message?.let {
                    CueOn(it)
                    Text(it, color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

// Asks for a folder; null when cancelled or on failure.
private fun pickFolder(title: String): File? = runCatching {
    val chooser = JFileChooser()
    chooser.dialogTitle = title
    // Only folders can be chosen, so the result is a directory.
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    // A null parent gives the dialog no owning window; anything but Approve, such as Cancel,
    // yields null.
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
        chooser.selectedFile else null
}.getOrNull()
