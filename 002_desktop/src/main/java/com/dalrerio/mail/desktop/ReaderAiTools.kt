package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.AiGuard
import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.ai.AiSource
import com.dalrerio.mail.core.ai.DateFinder
import com.dalrerio.mail.core.ai.FoundDate
import com.dalrerio.mail.core.calendar.CalendarEvent
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter

/** The state of the reader's Draft reply and Summarise for one mail: what runs, what went wrong, the summary. */
internal class ReaderAi {
    val working = mutableStateOf("")
    val problem = mutableStateOf("")
    val summary = mutableStateOf("")
}

/** The mail as the AI reads it, with who the user is, so a reply is written in the user's name and position. */
private fun readerAiMail(d: MessageDetail, body: String, account: Account?) =
    AiMail(d.from, d.subject, body, myName = Org.me?.name.orEmpty(), myEmail = account?.email.orEmpty(), myRole = AiDesk.myFocus()?.role.orEmpty())

/** Draft reply: the AI drafts on a tap, and the reply opens with the draft above the original. A held mail gets no reply. */
internal fun readerDraftReply(ai: ReaderAi, scope: CoroutineScope, m: MessageSummary, d: MessageDetail, body: String, account: Account?, ref: String, onCompose: (Draft) -> Unit) {
    if (Shield.isHeld(m)) { ai.problem.value = "This mail is held by the payment shield: a reply waits until the details are checked by phone."; return }
    aiPanelGo(scope, ai.working, ai.problem, m.accountId, m.subject, "Drafting a reply…", { Ai.assistant.draftReply(readerAiMail(d, body, account)) }) { draft ->
        Desk.claimOnReply(m)
        onCompose(replyDraft(m, d, body, replyAll = false, token = ref).let { it.copy(body = draft.trim() + it.body) })
    }
}

/** Summarise: the AI's summary of this mail on a tap, shown in a card under the tools. */
internal fun readerSummarise(ai: ReaderAi, scope: CoroutineScope, m: MessageSummary, d: MessageDetail, body: String, account: Account?) {
    aiPanelGo(scope, ai.working, ai.problem, m.accountId, m.subject, "Summarising…", { Ai.assistant.summarise(readerAiMail(d, body, account)) }) { s ->
        ai.summary.value = Ai.offlineNote?.let { "($it)\n\n$s" } ?: s
    }
}

/** Draft reply and Summarise, for the reader's row of buttons. */
@Composable
internal fun ReaderAiButtons(ai: ReaderAi, m: MessageSummary, d: MessageDetail?, body: String, account: Account?, ref: String, onCompose: (Draft) -> Unit) {
    val scope = rememberCoroutineScope()
    val idle = d != null && ai.working.value.isEmpty()
    OutlinedButton(onClick = { readerDraftReply(ai, scope, m, d!!, body, account, ref, onCompose) }, enabled = idle) { Text("Draft reply") }
    OutlinedButton(onClick = { readerSummarise(ai, scope, m, d!!, body, account) }, enabled = idle) { Text("Summarise") }
}

/** What Draft reply and Summarise are doing, what went wrong, and the summary. */
@Composable
internal fun ReaderAiResult(ai: ReaderAi) {
    if (ai.working.value.isNotEmpty()) Text(ai.working.value, style = MaterialTheme.typography.labelMedium)
    if (ai.problem.value.isNotEmpty()) Text(ai.problem.value, color = MaterialTheme.colorScheme.error)
    if (ai.summary.value.isNotEmpty()) SafetyCard("Summary", listOf(ai.summary.value), danger = false)
}

/** "Summarise the conversation" under the thread: the consent sheet first, the summary below the thread after Allow. */
@Composable
internal fun ThreadSummary(thread: List<MessageSummary>, m: MessageSummary) {
    if (!Ai.on(m.accountId)) return
    val scope = rememberCoroutineScope()
    val text = remember(m) { mutableStateOf("") }
    val working = remember(m) { mutableStateOf("") }
    val problem = remember(m) { mutableStateOf("") }
    val confirm = remember(m) { mutableStateOf<Triple<AiGuard.Preview, String, () -> Unit>?>(null) }
    TextButton(onClick = {
        working.value = "Reading the conversation…"
        scope.launch { aiPanelSummarise(thread, text, scope, working, problem, m.accountId, m.subject, confirm); working.value = "" }
    }, enabled = working.value.isEmpty()) { Text("Summarise the conversation") }
    if (working.value.isNotEmpty()) Text(working.value, style = MaterialTheme.typography.labelMedium)
    if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
    if (text.value.isNotEmpty()) SafetyCard("The conversation", listOf(text.value), danger = false)
    confirm.value?.let { (p, what, go) ->
        AiConfirm(p, what.replaceFirstChar { it.lowercase() }, { confirm.value = null; go() }, { confirm.value = null }, Ai.source() != AiSource.OFFLINE)
    }
}

/** A found date as an event in this PC's calendar: the whole day, or an hour from its time; the sentence goes in the notes. */
internal fun readerAddDate(f: FoundDate): CalendarEvent =
    Organiser.calendar.save(CalendarEvent(title = f.title, start = f.start, end = f.start + if (f.allDay) 86_400_000L else 3_600_000L,
        allDay = f.allDay, location = f.place, notes = f.sentence)).also { Organiser.changed() }

/** Dates in the mail, read on this PC, each with Add to calendar; Claude judges the unclear sentences on a tap. */
@Composable
internal fun DatesBand(m: MessageSummary, body: String) {
    val zone = Organiser.shipZone()
    val found = remember(m, body) { mutableStateOf(DateFinder.find(m.subject, body, m.date, zone)) }
    val unsure = remember(m, body) { DateFinder.unsure(m.subject, body) }
    val added = remember(m) { mutableStateOf(emptySet<FoundDate>()) }
    val problem = remember(m) { mutableStateOf("") }
    val working = remember(m) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ask = unsure.isNotEmpty() && Ai.claudeOn(m.accountId)
    if (found.value.isEmpty() && !ask) return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp)) {
            Text("Dates in this mail", fontWeight = FontWeight.Bold)
            found.value.forEach { f ->
                val at = DateTimeFormatter.ofPattern(if (f.allDay) "d MMM yyyy" else "d MMM yyyy HH:mm").withZone(zone).format(java.time.Instant.ofEpochMilli(f.start))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${f.title}: $at" + (if (f.byAi) " (Claude)" else ""), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { readerAddDate(f); added.value += f }, enabled = f !in added.value) { Text(if (f in added.value) "Added" else "Add to calendar") }
                }
            }
            if (ask) TextButton(onClick = {
                working.value = true; problem.value = ""
                scope.launch { datesBandRequest(m.accountId, m.subject, unsure, zone, { found.value }, { found.value = it }, { problem.value = it }, { working.value = it }) }
            }, enabled = !working.value) { Text(if (working.value) "Asking Claude…" else "Ask Claude about ${Words.n(unsure.size, "unclear sentence")}") }
            if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
