/*
 * Adds the AI and decision controls that sit beside sanctions hits and beside outgoing mail
 * awaiting approval. Both AI bands keep their own small Compose state (result, pending
 * confirmation, busy flag, error), remembered under a key so it starts fresh for new input. A
 * button first builds an AiGuard preview and stores it. The AiConfirm dialog then starts the model
 * call only on confirmation, through runExplain or summariseMail, which set the busy flag and
 * write back either the result or an error. HitActions adds watchlist and decision actions that
 * write straight to the sanctions record.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.AiGuard
import com.dalrerio.mail.core.ai.SanctionsExplain
import com.dalrerio.mail.core.sanctions.Hit
import com.dalrerio.mail.core.sanctions.ScreeningRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows Claude actions for a set of sanctions hits: an explanation shown in a card, and, when
 * onCompose is given, a drafted request for the counterparty's details handed on as a Draft.
 */
@Composable
fun HitExplainBand(
    party: String,
    imo: String,
    domain: String,
    hits: List<Hit>,
    onCompose: ((Draft) -> Unit)? = null,
) {
    // The whole band is left out when there are no hits or Claude is not available on this PC, so
    // the state below is never created in those cases.
    if (hits.isEmpty() || !Ai.claudeOnThisPc) return
    // For hits with listed keys A and B and party "Acme" the key is "A|BAcme", so a different hit
    // set or party drops every remembered value below.
    val key = hits.joinToString("|") { it.listed.key } + party // reset on new screening
    var explained by remember(key) { mutableStateOf<String?>(null) }
    // the model only ever sees the party and the listed entries; no document, no mail.
    var confirm by remember(key) { mutableStateOf<Pair<AiGuard.Preview, String>?>(null) }
    var working by remember(key) { mutableStateOf(false) }
    var problem by remember(key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // In this function the input only sizes the previews, as its length plus 400.
    val input = remember(key) { SanctionsExplain.input(party, imo, domain, hits) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The explain button hides once an answer exists or while a call runs. The ask button
        // stays available after an explanation, but only when onCompose was supplied.
        if (explained == null && !working) {
            TextButton(onClick = {
                confirm = AiGuard.preview(Ai.prefs.model,
                    input.length + 400, 700L) to "explain"
            }) { Text("✦ Explain this hit (Claude)") }
        }
        if (onCompose != null && !working) TextButton(onClick = {
            confirm = AiGuard.preview(Ai.prefs.model,
                input.length + 400, 600L) to "ask"
        }) { Text("✦ Ask for their details") }
        if (working) {
            CircularProgressIndicator(Modifier.height(16.dp))
            Text("  Reading…", style = MaterialTheme.typography.labelMedium)
        }
    }
    problem?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    explained?.let { e ->
        Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text("✦ Claude on the hit", style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary)
                SelectionContainer { Text(e, style = MaterialTheme.typography.bodyMedium) }
                Text("Only the party and the list entries were sent, not the mail. " +
                    "The official list page decides.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // The second element of the pair, "ask" or "explain", picks both the dialog wording and which
    // call runs after confirmation.
    confirm?.let { (p, what) ->
        val s = if (what == "ask") "draft a request for the counterparty's details"
        else "explain this hit"
        AiConfirm(p, s, {
            // Clearing confirm first closes the dialog before the call starts, so it cannot be
            // confirmed twice for one preview.
            confirm = null
            if (what == "ask") {
                // drafts a request to the counterparty and hands it to the composer
                runExplain(scope, { working = it }, { problem = it }, party, "clarification request", {
                    SanctionsExplain.clarification(Ai.apiKey() ?: "",
                        Ai.prefs.model, party, imo, domain, hits,
                        ownCompany())
                }) { draft ->
                    // a "Subject:" line becomes the subject, the rest the body
                    val lines = draft.lines()
                    // The first line starting with "Subject:" in any case supplies the subject,
                    // taken after its first colon. For "subject: Details\nDear team" the subject
                    // is "Details" and the body is "Dear team".
                    val subject = lines.firstOrNull { it.startsWith("Subject:", true) }
                        ?.substringAfter(':')?.trim().orEmpty()
                    // Every Subject line is dropped from the body, not only the first.
                    val body = lines.filterNot { it.startsWith("Subject:", true) }
                        .joinToString("\n").trim()
                    // The recipient is filled only when domain already holds an '@' address; a
                    // bare domain leaves it empty for the user to complete.
                    onCompose?.invoke(Draft(
                        to = if (domain.contains('@')) domain else "",
                        subject = subject.ifBlank { "Compliance details for our records" },
                        body = body,
                    ))
                }
            } else {
                runExplain(scope, { working = it }, { problem = it }, party, "sanctions hit explained", {
                    SanctionsExplain.explain(Ai.apiKey() ?: "",
                        Ai.prefs.model, party, imo, domain, hits)
                }) { explained = it }
            }
        }, { confirm = null }, true)
    }
}

/**
 * Uses the setup's "name", then "vessel", then an empty string. Any exception while reading the
 * setup also yields an empty string rather than failing the draft.
 */
fun ownCompany(): String =
    runCatching { AppData.setup.current().let { it["name"] ?: it["vessel"] ?: "" } }.getOrDefault("")

@Composable
fun ApprovalSummaryBand(
    id: String,
    from: String,
    to: String,
    cc: String,
    subject: String,
    body: String,
) {
    // All state is remembered under the mail id, so switching to another mail clears the summary,
    // error and pending confirmation.
    if (!Ai.claudeOnThisPc) return
    var summary by remember(id) { mutableStateOf<String?>(null) }
    var confirm by remember(id) { mutableStateOf<AiGuard.Preview?>(null) }
    var working by remember(id) { mutableStateOf(false) }
    var problem by remember(id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the subject and the first 6000 characters of the body are masked. The preview is
        // sized from the masked text plus 300, and the masked result goes into the preview too.
        if (summary == null && !working) TextButton(onClick = {
            val masked = AiGuard.mask(subject + "\n" + body.take(6000))
            confirm = AiGuard.preview(Ai.prefs.model,
                masked.text.length + 300, 400L, masked)
        }) { Text("✦ Summary (Claude)") }
        if (working) {
            CircularProgressIndicator(Modifier.height(16.dp))
            Text("  Reading…", style = MaterialTheme.typography.labelMedium)
        }
    }
    problem?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    summary?.let { s ->
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(10.dp)) {
                Text("✦ In three lines", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary)
                SelectionContainer { Text(s, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    confirm?.let { p ->
        AiConfirm(p, "summarise this outgoing mail", {
            // The busy flag and the cleared error are set before launching, so the button hides
            // and the spinner shows at once.
            confirm = null; working = true; problem = null
            scope.launch {
                summariseMail(subject, from, to, cc, body, { summary = it },
                    { problem = it }, { working = it })
            }
        }, { confirm = null }, true)
    }
}

/**
 * Lists up to three match reasons and offers navigation to list status, adding the parties to the
 * watchlist, and recording a decision when a screening record is known.
 */
@Composable
fun HitActions(hits: List<Hit>, key: String) {
    // The note and the dialog flag reset when the key changes.
    var note by remember(key) { mutableStateOf<String?>(null) }
    var deciding by remember(key) { mutableStateOf(false) }
    // A check by hand passes the screening record's own id as its key.
    val rec = Sanctions.screeningIdOf(key) ?: key.takeIf { it.startsWith("${ScreeningRecord.SC}-") }
    // Only the first three hits are considered, and those with a blank reason show nothing.
    for (h in hits.take(3)) {
        if (h.why.isNotBlank())
            Text("Why: ${h.why}", style = MaterialTheme.typography.labelSmall)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { Alerts.clicked.value = Alerts.Go(Section.SANCTIONS) }) {
            Text("Why this matched → list status")
        }
        TextButton(onClick = {
            note = runCatching {
                // Parties are deduplicated on name, IMO and domain joined together. An exception
                // from any watch call stops the loop and shows its message instead of the success
                // note.
                hits.map { it.party }.distinctBy { it.name + it.imo + it.domain }.forEach {
                    Sanctions.record.watch(it.name, AppData.user, it.type,
                        it.imo, it.domain, "From a mail: possible match")
                }
                "On the watchlist: re-screened at every list update."
            }.getOrElse { it.message ?: "Could not add to the watchlist." }
        }) { Text("Add to watchlist") }
        // The Decide button needs a record id: either the one the key resolves to, or the key
        // itself when it already carries the screening prefix.
        if (rec != null) {
            TextButton(onClick = { deciding = true }) { Text("Decide…") }
        }
    }
    note?.let {
        CueOn(it)
        Text(it, color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium)
    }
    if (deciding) {
        // This state is remembered without a key but lives inside the if, so it leaves composition
        // when the dialog closes and each opening starts with an empty reason.
        var text by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { deciding = false },
            confirmButton = {
                Button(onClick = {
                    note = runCatching {
                        // The dialog opens only with a screening id, so rec is set here.
                        Sanctions.record.decide(rec!!, text, AppData.user)
                        "Decision recorded."
                    }.getOrElse { it.message ?: "Could not record the decision." }
                    deciding = false
                }, enabled = text.isNotBlank()) { Text("Record") }
            },
            dismissButton = {
                TextButton(onClick = { deciding = false }) { Text("Cancel") }
            },
            title = { Text("Why is this NOT what it looks like?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Record stays disabled until the reason is non-blank. The dialog closes after
                    // recording whether or not the decision was stored, and the outcome shows in
                    // the note.
                    Text("Kept in the screening record with your name and the time.",
                        style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        for (t in listOf("Not the listed party: proceed",
                                "Hold: ask for their details", "Refer to compliance")) {
                            // Each preset replaces the whole reason text rather than appending to
                            // it.
                            TextButton(onClick = { text = t }) {
                                Text(t, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    // Typed input is cut to 300 characters.
                    OutlinedTextField(value = text, onValueChange = { text = it.take(300) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Reason")
                        })
                }
            })
    }
}

/**
 * Runs a blocking model call off the UI thread and reports through the given setters: busy on,
 * error cleared, then either done with the text or an error message.
 */
private fun runExplain(
    scope: CoroutineScope,
    setWorking: (Boolean) -> Unit, setProblem: (String?) -> Unit,
    party: String, what: String, work: () -> String, done: (String) -> Unit,
) {
    // These run synchronously, before the coroutine starts, so the caller's UI reacts right away.
    setWorking(true); setProblem(null)
    scope.launch {
        // Only work runs on the IO dispatcher. The onSuccess and onFailure callbacks run back on
        // the scope's context, where the Compose state is written. Only an AiException message is
        // shown to the user; any other failure becomes the generic text.
        withContext(Dispatchers.IO) { runCatching { work() } }
            .onSuccess(done)
            .onFailure { setProblem((it as? AiException)?.message ?: "AI did not work this time.") }
        // Reached after both success and failure, so the spinner always stops.
        setWorking(false)
    }
}
