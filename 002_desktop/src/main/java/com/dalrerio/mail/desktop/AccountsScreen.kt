/*
 * The Accounts screen keeps its account list in a remember keyed on a refresh counter and on the
 * admin's pending state. Every add, edit, removal or passkey change bumps the counter, so
 * Accounts.all() is read again. Requests from other screens arrive through AccountsJump and are
 * cleared once taken. The cards below share the account list. The import and export cards pick an
 * account by id through AccountChips, pick a file with pickFile, and hand their progress, result
 * and busy states to a coroutine. The settings card writes each edit straight into MailPrefs.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.SignIn
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.launch

/**
 * The Accounts destination: the mailboxes on this PC (edit, remove), adding one, bringing in
 * old mail, saving a copy, moving a mailbox, the mail settings, a tablet set up from this PC and a
 * company mailbox by passkey.
 */
@Composable
fun AccountsScreen() {
    val admin = LocalAdmin.current
    // A counter bumped after each change. Its value keys the list below so the accounts are read
    // again.
    val refresh = remember { mutableStateOf(0) }
    val adding = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Account?>(null) }
    // This is read again whenever the counter or admin.pending changes, so a change that waits for
    // admin confirmation appears once it has run.
    val accounts = remember(refresh.value, admin.pending) { Accounts.all() }

    // Other screens (the setup wizard, the menus) ask for the add form or an account's editor.
    LaunchedEffect(AccountsJump.asked) {
        if (AccountsJump.add) adding.value = true
        // If the id matches no account, editing is set to null and no editor opens.
        AccountsJump.editId?.let { id -> editing.value = Accounts.all().firstOrNull { it.id == id } }
        // Taken once, so coming back to the screen later doesn't open them again.
        AccountsJump.add = false; AccountsJump.editId = null
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenHeader("Accounts", "The mailboxes Eagle Mail reads and sends from.") {
            Button(onClick = { adding.value = !adding.value }) { Text(if (adding.value) "Close" else "Add account") }
        }
        if (adding.value) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp)) {
                    // AddAccount's done callback closes the form and bumps the counter so the new
                    // mailbox is listed.
                    AddAccount { adding.value = false; refresh.value++ }
                }
            }
        }
        if (accounts.isEmpty() && !adding.value) EmptyNote("No mailbox yet.", "Add account") { adding.value = true }
        accounts.forEach { a ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    SenderBadge(a.label, a.email, 32.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(a.label, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${a.email} · ${a.provider.displayName}" + if (a.signIn == SignIn.OAUTH2) " · signed in" else "",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    TextButton(onClick = { editing.value = a }) { Text("Edit") }
                    TextButton(onClick = {
                        // Removing a mailbox is an admin change: it runs once confirmed.
                        admin.run("Removing the account ${a.email}") { Accounts.remove(a.id); refresh.value++ }
                    }) { Text("Remove") }
                }
            }
        }
        // Closing the dialog bumps the counter, whether it was saved or cancelled, so the list is
        // read again.
        editing.value?.let { a -> EditAccountDialog(a) { editing.value = null; refresh.value++ } }
        // Import and export need an account to work on, so they appear only when there is one. The
        // remaining cards always show.
        if (accounts.isNotEmpty()) {
            ImportMailCard(accounts)
            ExportMailCard(accounts)
        }
        MoveMailboxCard(accounts)
        MailSettingsCard(accounts)
        TabletSetupCard()
        // The callback bumps the counter so a mailbox added by passkey shows up.
        PasskeyCard { refresh.value++ }
    }
}

/** Label and password of one account; an empty password field keeps the saved one. */
@Composable
private fun EditAccountDialog(a: Account, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These states are keyed on the account id, so opening another account's editor starts from
    // that account's label and an empty password.
    val label = remember(a.id) { mutableStateOf(a.label) }
    val pw = remember(a.id) { mutableStateOf("") }
    val note = remember(a.id) { mutableStateOf<String?>(null) }
    val busy = remember(a.id) { mutableStateOf(false) }
    // OAuth2 accounts have no password field, and the flag is passed on to saveEditedAccount.
    val oauth = a.signIn == SignIn.OAUTH2
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Edit ${a.email}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(label.value, { label.value = it }, label = { Text("Name shown") }, singleLine = true)
                if (!oauth) {
                    OutlinedTextField(
                        pw.value, { pw.value = it }, label = { Text("New password (leave empty to keep)") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    )
                }
                note.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !busy.value && label.value.isNotBlank(), onClick = {
                busy.value = true; note.value = null
                scope.launch { saveEditedAccount(a, onClose, label, oauth, pw, note, busy) }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

/** Which account a card works on. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AccountChips(accounts: List<Account>, chosen: MutableState<String?>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip state stores the account id, while the chip shows the email. Clicking a chip
        // always selects it; there is no deselect.
        accounts.forEach { a -> FilterChip(selected = chosen.value == a.id, onClick = { chosen.value = a.id }, label = { Text(a.email) }) }
    }
}

/** A file picked in the system dialog, or null when cancelled. */
private fun pickFile(title: String, mode: Int, name: String? = null): File? {
    // A name is preset only when one is given, as for saving. The dialog is modal and blocks until
    // it closes.
    val d = FileDialog(null as Frame?, title, mode).apply { if (name != null) file = name; isVisible = true }
    return d.file?.let { File(d.directory, it) }
}

/** Old mail from .mbox, .eml or .pst files, filed under "Imported". */
@Composable
private fun ImportMailCard(accounts: List<Account>) {
    val scope = rememberCoroutineScope()
    // Starts on the first account's id. It is null only for an empty list, which the caller does
    // not pass.
    val chosen = remember { mutableStateOf(accounts.firstOrNull()?.id) }
    val progress = remember { mutableStateOf("") }
    val result = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Import old mail", style = MaterialTheme.typography.titleMedium)
            Text("Bring in mail saved as .mbox, .eml or an Outlook .pst. It is filed under \"Imported\".", style = MaterialTheme.typography.bodySmall)
            AccountChips(accounts, chosen)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = !busy.value && chosen.value != null, onClick = {
                    val a = accounts.firstOrNull { it.id == chosen.value } ?: return@OutlinedButton
                    val file = pickFile("Choose the mail file", FileDialog.LOAD) ?: return@OutlinedButton
                    busy.value = true; result.value = ""
                    scope.launch { ImportMailCoroutine(a, file, progress, result, busy).execute() }
                }) { Text("Choose a file…") }
                if (busy.value) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Text(progress.value) }
            }
            if (result.value.isNotEmpty()) Text(result.value, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** A copy of a whole mailbox (a .zip of one .mbox a folder) or of one folder (a .mbox file). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ExportMailCard(accounts: List<Account>) {
    val scope = rememberCoroutineScope()
    val chosen = remember { mutableStateOf(accounts.firstOrNull()?.id) }
    val folder = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The account is looked up again from the chosen id on each composition.
    val a = accounts.firstOrNull { it.id == chosen.value }
    // Changing the account resets the choice to the whole mailbox and loads that account's folder
    // list into FolderCache.
    LaunchedEffect(a?.id) { folder.value = null; a?.let { FolderCache.load(it) } }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Save a copy", style = MaterialTheme.typography.titleMedium)
            Text("Keep a copy of a mailbox or one folder in a file on this PC.", style = MaterialTheme.typography.bodySmall)
            AccountChips(accounts, chosen)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = folder.value == null, onClick = { folder.value = null }, label = { Text("Whole mailbox") })
                // Folder chips come from FolderCache by account id. There are none until the load
                // finishes, so only "Whole mailbox" shows at first.
                a?.let { FolderCache.folders[it.id] }.orEmpty().forEach { f ->
                    FilterChip(selected = folder.value == f.name, onClick = { folder.value = f.name }, label = { Text(FolderCache.nameOf(f.name)) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = !busy.value && a != null, onClick = {
                    val name = folder.value?.let { FolderCache.nameOf(it) + ".mbox" } ?: (a!!.email + ".zip")
                    val target = pickFile("Save the copy", FileDialog.SAVE, name) ?: return@OutlinedButton
                    busy.value = true; result.value = null
                    scope.launch { runExportMailCard(a!!, target, folder.value, progress, result, busy) }
                }) { Text("Save…") }
                if (busy.value) { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp); Text(progress.value) }
            }
            result.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

/** Check interval, alerts, undo window, translation language, and each account's signature and mute. */
@Composable
private fun MailSettingsCard(accounts: List<Account>) {
    // The current settings are read on every composition. Each control writes a copy with one
    // field changed through MailPrefs.update.
    val s = MailPrefs.state
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Mail settings", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NumberField("Check every (minutes)", s.checkEvery) { v -> MailPrefs.update { it.copy(checkEvery = v) } }
                NumberField("Undo send (seconds)", s.undoSeconds) { v -> MailPrefs.update { it.copy(undoSeconds = v) } }
                OutlinedTextField(s.translateTo, { v -> MailPrefs.update { it.copy(translateTo = v) } }, label = { Text("Translate into") }, singleLine = true, modifier = Modifier.width(180.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(s.notify, { v -> MailPrefs.update { it.copy(notify = v) } })
                Text("Tell me about new mail")
            }
            accounts.forEach { a ->
                Text(a.email, style = MaterialTheme.typography.labelLarge)
                OutlinedTextField(
                    s.signatures[a.id].orEmpty(), { v -> MailPrefs.update { it.copy(signatures = it.signatures + (a.id to v)) } },
                    label = { Text("Signature") }, modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(a.id in s.mutedAccounts, { on ->
                        MailPrefs.update { it.copy(mutedAccounts = if (on) it.mutedAccounts + a.id else it.mutedAccounts - a.id) }
                    })
                    Text("No new-mail alerts for this account")
                }
            }
        }
    }
}

@Composable
private fun NumberField(label: String, value: Int, onChange: (Int) -> Unit) {
    // Only the digits of the typed text are kept, so "1a5" becomes 15. Text with no digits, such
    // as an emptied field, or a number too large for Int gives null and is ignored. The field then
    // keeps its last value and cannot be cleared.
    OutlinedTextField(
        value.toString(), { t -> t.filter(Char::isDigit).toIntOrNull()?.let(onChange) },
        label = { Text(label) }, singleLine = true, modifier = Modifier.width(180.dp),
    )
}
