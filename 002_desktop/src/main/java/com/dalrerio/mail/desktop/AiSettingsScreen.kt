/*
 * The screen reads a local snapshot of Ai.prefs and writes every setting through change, which
 * runs Ai.update inside the admin gate and then copies the stored prefs back into the snapshot.
 * The key test runs in a coroutine through aiSettingsKeyTestStep, which shares message, busy and
 * step with the screen. When no key is saved, the key field takes focus once on entry.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.AiModel
import kotlinx.coroutines.launch

/** Settings › AI: consent, the Claude key with its test, models, accounts, hands-free passes,
 *  the monthly cap and meter, and the offline AI card. */
@Composable
fun AiSettingsScreen() {
    // The admin gate wraps each settings change as well as the saving of the key.
    val admin = LocalAdmin.current
    // The snapshot is read once on entry and refreshed only by change, so a change made elsewhere
    // shows up only when the screen is composed again.
    var prefs by remember { mutableStateOf(Ai.prefs) }
    // Every change goes through the admin gate, then the card shows what was stored.
    fun change(what: String, f: (AiPrefs) -> AiPrefs) = admin.run(what) { Ai.update(f); prefs = Ai.prefs }
    // The pasted key lives here only until it is saved; it is then cleared so the secret does not
    // stay in the field.
    var key by remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // 3 once a key test has passed.
    val step = remember { mutableStateOf(1) }
    // Taken from prefs once and not refreshed afterwards, so after a cap is set the field keeps
    // what was typed.
    var cap by remember { mutableStateOf(prefs.monthlyCapUsd.toString()) }
    // Ties the key field to the focus request made on entry.
    val keyField = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // LaunchedEffect(Unit) runs once when the screen enters composition, and it moves focus only
    // when no key is saved yet.
    LaunchedEffect(Unit) { if (!Ai.hasKey) aiSettingsKeyFocus(keyField) }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PageTitle("AI assistant")
        // When claudeBlock returns text, it is shown as an error above all the settings.
        Ai.claudeBlock()?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The consent box reflects the stored flag, because change reloads prefs after writing
            // it.
            Checkbox(prefs.consented, { on -> change("Changing the AI consent") { it.copy(consented = on) } })
            Text("Mail I ask about may be sent to Anthropic's Claude API, with my own key.")
        }

        Text("Claude API key", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(key, { key = it }, singleLine = true,
                label = { Text(if (Ai.hasKey) "A key is saved; paste one to replace it" else "Paste your API key") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.width(420.dp).focusRequester(keyField))
            // Saving, clearing the field and starting the test all run inside the gate block; step
            // goes back to 1 first, so "The key works." disappears until the new test passes.
            Button(enabled = !busy.value && key.isNotBlank(), onClick = {
                admin.run("Saving the Claude API key") {
                    Ai.saveKey(key); key = ""
                    busy.value = true; step.value = 1
                    scope.launch { aiSettingsKeyTestStep(message, busy, step) }
                }
            }) { Text("Save and test") }
            // Tests the key already saved without replacing it, so it is enabled only when one
            // exists.
            OutlinedButton(enabled = !busy.value && Ai.hasKey, onClick = {
                busy.value = true; step.value = 1
                scope.launch { aiSettingsKeyTestStep(message, busy, step) }
            }) { Text("Test the key") }
        }
        // Shown only once the key test has moved step to 3.
        if (step.value == 3) Text("The key works.", color = MaterialTheme.colorScheme.primary)
        // Any message from the key test is shown in the error colour.
        message.value?.let {
            CueOn(it)
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        Text("Model for quick jobs", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Quick jobs and the assistant each keep their own model setting, chosen from the same
            // list of entries.
            for (m in AiModel.entries) FilterChip(prefs.model == m,
                { change("Changing the AI model") { it.copy(model = m) } }, label = { Text(m.label) })
        }
        Text("Model for the assistant", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (m in AiModel.entries) FilterChip(prefs.assistantModel == m,
                { change("Changing the assistant's model") { it.copy(assistantModel = m) } }, label = { Text(m.label) })
        }

        Text("AI on these accounts", style = MaterialTheme.typography.titleSmall)
        // One box per account; on adds the account id to prefs.accounts and off removes it.
        for (acc in Accounts.all()) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(acc.id in prefs.accounts, { on ->
                change("${if (on) "Turning on" else "Turning off"} AI for ${acc.email}") {
                    it.copy(accounts = if (on) it.accounts + acc.id else it.accounts - acc.id)
                }
            })
            Text(acc.email)
        }

        Text("Without a tap", style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(prefs.triageAi, { on -> change("Changing AI triage") { it.copy(triageAi = on) } })
            Text("Sort borderline new mail with AI")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box shows Ai.autoNotesOn rather than prefs.autoNotes, while a click writes
            // autoNotes, so what it shows may differ from the stored flag.
            Checkbox(Ai.autoNotesOn, { on -> change("Changing AI notes") { it.copy(autoNotes = on) } })
            Text("Write notes on new mail")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(prefs.autoBrief, { on -> change("Changing the morning brief") { it.copy(autoBrief = on) } })
            Text("Make the brief each morning")
        }

        Text("Monthly cap", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(cap, { cap = it }, singleLine = true, label = { Text("US dollars a month (0 for none)") },
                modifier = Modifier.width(260.dp))
            // Enabled only when the text parses to a number of 0 or more: "-5", "abc" and "NaN"
            // all leave it off, because NaN >= 0.0 is false, while "0" is allowed.
            OutlinedButton(enabled = cap.toDoubleOrNull()?.let { it >= 0.0 } == true, onClick = {
                change("Changing the monthly AI cap") { it.copy(monthlyCapUsd = cap.toDouble()) }
            }) { Text("Set the cap") }
        }
        // The usage line and cap note come from Ai, not from the snapshot.
        Text(Ai.usageLine, style = MaterialTheme.typography.bodySmall)
        Ai.capNote?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Spacer(Modifier.height(4.dp))
        // The offline AI settings sit in their own card at the end of the page.
        OfflineAiCard()
    }
}
