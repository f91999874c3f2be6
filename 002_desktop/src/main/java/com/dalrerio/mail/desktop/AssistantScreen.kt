/*
 * Renders the "Ask AI" chat as a view over the shared AssistantDesk state, which holds lines,
 * pending, working and problem. Only the typed text and the consent preview live locally. A
 * question goes from send() to AssistantDesk.preview(), is shown in AiConfirm, and only that
 * sheet's Allow callback launches AssistantDesk.ask(). A proposed action from the desk appears as
 * a PendingCard, and that card's buttons launch AssistantDesk.answer(). ChatBubble and PendingCard
 * keep no state of their own; they only draw what they are given.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.ai.AiGuard
import com.dalrerio.mail.core.ai.AiSource
import com.dalrerio.mail.core.ai.PendingAction
import kotlinx.coroutines.launch

/**
 * The "Ask AI" chat.
 *
 *  - Every typed question first shows the consent sheet ([AiConfirm]); the
 *    question only goes out when the sheet is allowed.
 *  - A proposed change never executes from here. It renders as a card with
 *    Confirm / Dismiss, and the mail only moves when the card is pressed.
 */
@Composable
fun AssistantScreen(go: (Section) -> Unit) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    // A non-null preview is what makes the AiConfirm sheet appear at the bottom of this function;
    // both of its callbacks set this back to null.
    var confirm by remember { mutableStateOf<AiGuard.Preview?>(null) }
    val requester = remember { FocusRequester() }
    // Shared between the LazyColumn and the LaunchedEffect that scrolls it.
    val listState = rememberLazyListState()

    // The chat is meaningless without the AI assistant, so surface that rather
    // than a dead text box.
    val ready = Accounts.all().any { Ai.claudeOn(it.id) }

    // Every message routes through the consent sheet first. The send happens
    // inside the sheet's Allow, so dismissing it leaves the question in the box
    // and nothing goes out.
    fun send() {
        val t = text.trim()
        // Blank text, a request in flight or an unanswered card make send() do nothing, and the
        // text stays in the box; the Send button's enabled flag checks the same three things.
        if (t.isEmpty() || AssistantDesk.working || AssistantDesk.pending != null) return
        // The preview is built from the trimmed text, but nothing is asked yet; the actual ask
        // waits for the sheet's Allow.
        confirm = AssistantDesk.preview(t)
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            "Ask AI",
            "Ask about your mail in plain words. Claude reads only the accounts where AI is on, and every change stops at a card you press.",
        ) {}
        if (!ready) {
            // The wording depends on why the chat is not ready: the offline source was chosen, or
            // there is no key or AI-enabled account.
            val message = if (Ai.prefs.source == AiSource.OFFLINE)
                "Ask AI works with Claude only, and \"${AiSource.OFFLINE.label}\" is chosen, so it is off. " +
                    "The offline AI helpers in the reader still work."
            else
                "Ask AI needs the AI assistant: your own Claude key and at least one account with AI on."
            EmptyNote(message, "Set up AI") { go(Section.AI) }
            // Returning here also skips the confirm sheet at the end of this function, so no
            // preview can show while the chat is not ready.
            return
        }
        val prefs = Ai.prefs
        // substringBefore(" (") drops a parenthesised suffix from the model label, so "Name
        // (detail)" shows as "Name"; a label without " (" is shown whole.
        Text(
            "Model: ${prefs.assistantModel.label.substringBefore(" (")} · ${Ai.usageLine}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))

        // Keyed on the line count and the pending card, so the effect runs again whenever a line
        // is added or a card appears or goes away.
        LaunchedEffect(AssistantDesk.lines.size, AssistantDesk.pending) {
            // Index lines.size is the first item after the last bubble, which is the pending card,
            // working row or problem text when one is present. This holds because the suggestions
            // item exists only while lines is empty, so it never shifts the indexes; with 3 lines,
            // index 3 is the item right after the third bubble.
            if (AssistantDesk.lines.isNotEmpty()) listState.animateScrollToItem(AssistantDesk.lines.size)
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (AssistantDesk.lines.isEmpty()) {
                item {
                    Column {
                        Text("Try one of these", style = MaterialTheme.typography.labelLarge)
                        // A suggestion first fills the box and then calls send(), so it goes
                        // through the same guard and consent sheet as typed text.
                        listOf(
                            "What came in today that needs me?",
                            "Anything still waiting for my reply?",
                            "Find the last mail from the agent about the crew change",
                            "Which newsletters can I unsubscribe from?",
                        ).forEach { suggestion ->
                            TextButton(onClick = { text = suggestion; send() }) { Text(suggestion) }
                        }
                    }
                }
            }
            items(AssistantDesk.lines) { line -> ChatBubble(line) }

            AssistantDesk.pending?.let { p ->
                item {
                    // Both Confirm and Dismiss go to AssistantDesk.answer(), run in this screen's
                    // coroutine scope; the mail only changes through that call.
                    PendingCard(p) { ok -> scope.launch { AssistantDesk.answer(ok) } }
                }
            }
            if (AssistantDesk.working) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    }
                }
            }
            AssistantDesk.problem?.let { p ->
                item { Text(p, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While a card is pending, the field is disabled, so no new question can be typed
            // before the card is answered.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(requester)
                    .onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter && !e.isShiftPressed) {
                            // Handling the key in the preview phase and returning true uses up
                            // Enter before the field adds a newline; Shift+Enter returns false and
                            // reaches the field as usual.
                            send(); true
                        } else false
                    },
                enabled = AssistantDesk.pending == null,
                label = { Text("Ask about your mail") },
                maxLines = 4,
            )
            Button(
                onClick = { send() },
                enabled = text.isNotBlank() && !AssistantDesk.working && AssistantDesk.pending == null,
            ) { Text("Send") }
        }
        Text(
            "Enter sends; Shift+Enter makes a new line. Every question shows what goes to Claude before it is sent. " +
                "Nothing is sent, moved or deleted unless you press the card that asks.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Allow clears the sheet, reads the trimmed text again, empties the box and then launches
    // ask(). Dismiss only clears the sheet, so the question stays in the box to edit or send
    // again.
    confirm?.let { p ->
        AiConfirm(
            p,
            "answer in this chat (and read the mail it needs)",
            {
                confirm = null
                val question = text.trim()
                text = ""
                scope.launch { AssistantDesk.ask(question) }
            },
            { confirm = null },
            true,
        )
    }
}

@Composable
private fun ChatBubble(l: AssistantDesk.Line) {
    // The user's lines are pushed to the right and the assistant's to the left; widthIn keeps long
    // replies from filling the whole row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (l.fromUser) Arrangement.End else Arrangement.Start,
    ) {
        Box(
            Modifier
                .widthIn(max = 640.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (l.fromUser) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surfaceVariant,
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Lets the user select and copy the text of a bubble.
            SelectionContainer {
                Text(l.text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun PendingCard(p: PendingAction, onAnswer: (Boolean) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().widthIn(max = 640.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (p.destructive) MaterialTheme.colorScheme.errorContainer
            else MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(p.title, fontWeight = FontWeight.SemiBold)
            // Shows at most 12 items. With 15 lines, 12 bullets appear, then "and 3 more".
            p.lines.take(12).forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            if (p.lines.size > 12) Text("and ${p.lines.size - 12} more", style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // For a destructive action, the button uses the error color and reads "Yes, do it"
                // instead of "Confirm", matching the card's error container.
                Button(
                    onClick = { onAnswer(true) },
                    colors = if (p.destructive) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    else ButtonDefaults.buttonColors(),
                ) { Text(if (p.destructive) "Yes, do it" else "Confirm") }
                TextButton(onClick = { onAnswer(false) }) { Text("Dismiss") }
            }
        }
    }
}
