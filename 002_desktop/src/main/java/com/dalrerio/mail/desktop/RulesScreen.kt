/*
 * Builds the Rules page, where a tab row picks which panel to show. Each panel reads its data from
 * Organiser (rules, quick steps, categories) or from MailPrefs, and writes changes back through
 * the matching save or update call. A save always hands over a whole new list, built by filtering
 * out the entry with the same id or name and then appending an entry or mapping the list. Work
 * that touches the mail server (loading the first account's folders, previewing a rule, running
 * it) runs in coroutines. While that work is in flight, shared state flags disable the buttons
 * that would start it again.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailboxMove
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.Action
import com.dalrerio.mail.core.organise.Category
import com.dalrerio.mail.core.organise.Condition
import com.dalrerio.mail.core.organise.Field
import com.dalrerio.mail.core.organise.Op
import com.dalrerio.mail.core.organise.Rule
import com.dalrerio.mail.core.organise.Rules
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/** The Rules destination: rules (preview, run now, from plain words), quick steps, categories, blocked senders, inbox options. */
@Composable
fun RulesScreen() {
    // Starts on RULES each time this screen enters composition, because the choice is only
    // remembered, not stored.
    val tab = remember { mutableStateOf(RulesTab.RULES) }
    // Every saved change bumps the organiser's version, so the lists below are read again.
    Organiser.version
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        PageTitle("Rules")
        // TabRow takes the selected tab's index, so ordinal is correct only because the tabs below
        // are drawn in RulesTab.entries order.
        TabRow(tab.value.ordinal) {
            RulesTab.entries.forEach { t -> Tab(tab.value == t, { tab.value = t }, text = { Text(t.label) }) }
        }
        // Only the panel area scrolls; the title and tab row stay in place above it.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (tab.value) {
                RulesTab.RULES -> RulesList()
                RulesTab.STEPS -> QuickStepsList()
                RulesTab.CATEGORIES -> CategoriesList()
                RulesTab.BLOCKED -> BlockedList()
                RulesTab.INBOX -> InboxOptions()
            }
        }
    }
}

@Composable
private fun RulesList() {
    val scope = rememberCoroutineScope()
    // Holds the rule last previewed with its matches as (account, string, mails) triples, so at
    // most one rule's preview is held at a time.
    val running = remember { mutableStateOf<Pair<Rule, List<Triple<Account, String, List<MessageSummary>>>>?>(null) }
    // One flag for every card: while any preview is being fetched, all Preview buttons are
    // disabled.
    val looking = remember { mutableStateOf(false) }
    val runNote = remember { mutableStateOf<String?>(null) }
    val words = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    val folders = remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on Unit, so the folders load once per entry into composition. Until then the list is
    // empty and NewRule offers no folder to move to.
    LaunchedEffect(Unit) { folders.value = firstAccountFolders() }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Make a rule in plain words", style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    words.value, { words.value = it }, singleLine = true, modifier = Modifier.weight(1f),
                    label = { Text("e.g. put mail from the agent about port calls in Ports") },
                )
                // Sets working and clears the old problem before launching. The save lambda drops
                // any rule with the made rule's id before appending it, so re-making a rule with
                // the same id replaces it. Folders and category names are passed as lambdas, so
                // they are read when the rule is made.
                Button(enabled = !working.value && words.value.isNotBlank(), onClick = {
                    working.value = true; problem.value = null
                    scope.launch {
                        runPlainWordsRule(
                            words, { made -> Organiser.saveRules(Organiser.rules.filterNot { it.id == made.id } + made) },
                            problem, working, { folders.value }, { Organiser.categories.map { it.name } },
                        )
                    }
                }) { Text("Make rule") }
                if (working.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            }
            problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    NewRule(folders.value)
    val shown = Rules.shown(Organiser.rules)
    if (shown.isEmpty()) EmptyNote("No rules yet.")
    shown.forEach { r ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Maps the whole list and replaces only the rule with this id, so the order of
                    // rules is kept.
                    Switch(r.enabled, { on -> Organiser.saveRules(Organiser.rules.map { if (it.id == r.id) it.copy(enabled = on) else it }) })
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(r.name, style = MaterialTheme.typography.titleSmall)
                        Text(r.summary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Clears the run note so a message from running another rule does not show
                    // under the new preview.
                    OutlinedButton(enabled = !looking.value, onClick = {
                        looking.value = true; runNote.value = null
                        scope.launch { ruleMatchesAndStore(r, running, looking) }
                    }) { Text("Preview") }
                    // Removes the rule by id at once, with no confirmation step.
                    TextButton(onClick = { Organiser.saveRules(Organiser.rules.filterNot { it.id == r.id }) }) { Text("Delete") }
                }
                // Only the card whose rule id matches the held preview shows results; every other
                // card shows nothing.
                val found = running.value?.takeIf { it.first.id == r.id }?.second
                if (found != null) {
                    // Sums across accounts: matches of 3 in one account and 4 in another give n =
                    // 7, and at most the first five mails are listed.
                    val n = found.sumOf { it.third.size }
                    Text("It would take ${Words.n(n, "mail")}.", style = MaterialTheme.typography.bodyMedium)
                    found.flatMap { it.third }.take(5).forEach { m -> Text("· ${m.from} — ${m.subject}", style = MaterialTheme.typography.bodySmall) }
                    // Runs on the previewed matches in found rather than searching again, and only
                    // when there is at least one.
                    if (n > 0) Button(onClick = { scope.launch { runRuleNow(r, found, runNote) } }) { Text("Run now") }
                    runNote.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                }
            }
        }
    }
}

/** New rule by hand: a name, one condition, and the actions to take. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NewRule(folders: List<String>) {
    val name = remember { mutableStateOf("") }
    // The condition defaults to "from contains" until another chip is picked.
    val field = remember { mutableStateOf(Field.FROM) }
    val op = remember { mutableStateOf(Op.CONTAINS) }
    val value = remember { mutableStateOf("") }
    val chosen = remember { mutableStateOf<List<Action>>(emptyList()) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("New rule", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.width(280.dp))
            Text("When", style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Field.entries.forEach { f -> FilterChip(field.value == f, { field.value = f }, label = { Text(f.label) }) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Op.entries.forEach { o -> FilterChip(op.value == o, { op.value = o }, label = { Text(o.label) }) }
            }
            OutlinedTextField(value.value, { value.value = it }, label = { Text("Value") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Text("Then", style = MaterialTheme.typography.labelMedium)
            // Rebuilt on each composition: one MoveTo per folder, then flag and mark read, one
            // Categorise per category, then delete.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (folders.map { Action.MoveTo(it) } + Action.Flag + Action.MarkRead + Organiser.categories.map { Action.Categorise(it.name) } + Action.Delete).forEach { a ->
                    // One folder to move to: picking another replaces it.
                    FilterChip(a in chosen.value, {
                        // Tapping a chosen chip removes it. With [MoveTo(A), Flag] chosen, tapping
                        // MoveTo(B) drops MoveTo(A) and gives [Flag, MoveTo(B)]. A non-move action
                        // never matches the filter, so it is just appended.
                        chosen.value = if (a in chosen.value) chosen.value - a else chosen.value.filterNot { a is Action.MoveTo && it is Action.MoveTo } + a
                    }, label = { Text(a.label) })
                }
            }
            // A name is not required, but a value and at least one action are. The rule gets a
            // random UUID id and exactly one trimmed condition. After saving, the text and actions
            // are reset while the field and op choices stay.
            Button(enabled = value.value.isNotBlank() && chosen.value.isNotEmpty(), onClick = {
                Organiser.saveRules(Organiser.rules + Rule(UUID.randomUUID().toString(), name.value.trim(),
                    conditions = listOf(Condition(field.value, op.value, value.value.trim())), actions = chosen.value))
                name.value = ""; value.value = ""; chosen.value = emptyList()
            }) { Text("Save") }
        }
    }
}

/** The first account's folders, for the folder choices of made rules and the spam folder. */
private suspend fun firstAccountFolders(): List<String> {
    // No account or no stored password gives an empty list rather than an error.
    val a = Accounts.all().firstOrNull() ?: return emptyList()
    val pw = accountPassword(a) ?: return emptyList()
    // The server call runs on the IO dispatcher, and any exception it throws turns into an empty
    // list.
    return withContext(Dispatchers.IO) { runCatching { spamFolders(a, pw) }.getOrDefault(emptyList()) }
}

@Composable
private fun QuickStepsList() {
    Text("Quick steps run several actions on the chosen mail at once, from the mail list.", style = MaterialTheme.typography.bodySmall)
    // Quick steps can only be listed and deleted here; each is removed by its id.
    Organiser.quickSteps.forEach { s ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s.name, style = MaterialTheme.typography.titleSmall)
                Text(s.actions.joinToString(", ") { it.label }, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { Organiser.saveQuickSteps(Organiser.quickSteps.filterNot { it.id == s.id }) }) { Text("Delete") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategoriesList() {
    val name = remember { mutableStateOf("") }
    // Defaults to the hex of the first entry in Category.COLOURS; it is kept after a category is
    // added.
    val colour = remember { mutableStateOf(Category.COLOURS.first().first) }
    Organiser.categories.forEach { c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Parses the hex after "#" and ORs in a full alpha byte: "#3366CC" becomes 0x3366CC,
            // then 0xFF3366CC, an opaque colour.
            Text("●", color = Color(0xFF000000 or c.colour.removePrefix("#").toLong(16)))
            Text(c.name, Modifier.weight(1f).padding(start = 8.dp))
            // Deletes by exact name, whereas Add below compares names ignoring case.
            TextButton(onClick = { Organiser.saveCategories(Organiser.categories.filterNot { it.name == c.name }) }) { Text("Delete") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("New category") }, singleLine = true, modifier = Modifier.width(220.dp))
        // Enabled only for a non-blank name that no existing category has, ignoring case: with
        // "Ports" present, " ports " is refused.
        Button(enabled = name.value.isNotBlank() && Organiser.categories.none { it.name.equals(name.value.trim(), true) }, onClick = {
            Organiser.saveCategories(Organiser.categories + Category(name.value.trim(), colour.value)); name.value = ""
        }) { Text("Add") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Category.COLOURS.forEach { (hex, label) -> FilterChip(colour.value == hex, { colour.value = hex }, label = { Text(label) }) }
    }
}

@Composable
private fun BlockedList() {
    val address = remember { mutableStateOf("") }
    val folders = remember { mutableStateOf<List<String>>(emptyList()) }
    // Until the folders load, spam is null, so the note reads "to the bin" and a sender blocked
    // then is passed to blockSender with no spam folder.
    LaunchedEffect(Unit) { folders.value = firstAccountFolders() }
    // The spam folder by its usual names; without one, blocked mail is deleted.
    val spam = folders.value.firstOrNull { MailboxMove.kindOf(it) == MailboxMove.Kind.JUNK }
    Text(
        "Mail from these senders goes " + (spam?.let { "to $it" } ?: "to the bin") + " as it arrives.",
        style = MaterialTheme.typography.bodySmall,
    )
    Rules.blocked(Organiser.rules).forEach { a ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(a, Modifier.weight(1f))
            // Unblocking removes every rule whose blocks equals this address, not only one.
            TextButton(onClick = { Organiser.saveRules(Organiser.rules.filterNot { it.blocks == a }) }) { Text("Unblock") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(address.value, { address.value = it }, label = { Text("Sender address") }, singleLine = true, modifier = Modifier.width(280.dp))
        // The only check before blocking is an '@' in the text. Any rule with the new rule's id is
        // dropped first, so a matching id replaces rather than duplicates.
        Button(enabled = '@' in address.value, onClick = {
            val r = Rules.blockSender(address.value, spam)
            Organiser.saveRules(Organiser.rules.filterNot { it.id == r.id } + r); address.value = ""
        }) { Text("Block") }
    }
}

@Composable
private fun InboxOptions() {
    // Reads the current preferences on each composition; every change goes through
    // MailPrefs.update with a copy of the whole state.
    val s = MailPrefs.state
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(s.focusedInbox, { v -> MailPrefs.update { it.copy(focusedInbox = v) } }); Text("Focused inbox")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(s.conversations, { v -> MailPrefs.update { it.copy(conversations = v) } }); Text("Group mail into conversations")
    }
    // Keeps the raw text the user types, trailing commas included, apart from the parsed list that
    // is stored.
    val roles = remember { mutableStateOf(s.roleAddresses.joinToString(", ")) }
    OutlinedTextField(
        roles.value, { v -> roles.value = v; MailPrefs.update { it.copy(roleAddresses = v.split(',').map(String::trim).filter(String::isNotEmpty)) } },
        label = { Text("Role addresses (for \"For my role\")") }, modifier = Modifier.fillMaxWidth(),
    )
}
