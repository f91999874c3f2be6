/*
 * Renders a three-step form that names an old mailbox, a way to sign in to it and a target
 * account, then runs a mailbox move in a coroutine. All state is remembered Compose state inside
 * MoveMailboxCard. Find and the by-hand menu both fill `found`, and its provider decides whether
 * step 2 shows a Microsoft sign-in button or an app-password field. Start checks the fields in a
 * fixed order, builds the old mailbox, reuses any unfinished progress from MailboxMoves.store and
 * passes it to MailboxMoves.move, whose progress callback feeds the status line. `busy` disables
 * the inputs while a task runs, and Stop sets the shared MailboxMoves.stopAsked flag.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.AutoSetup
import com.dalrerio.mail.core.mail.MailboxMove
import com.dalrerio.mail.core.mail.OAuth
import com.dalrerio.mail.core.mail.OAuthTokens
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.SignIn
import com.dalrerio.mail.core.mail.Tls
import com.dalrerio.mail.core.text.Words

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * One card for changing mailbox.
 *
 * The shape leads the person: type your address and we find the old
 * provider; sign in to it; choose which of your accounts holds the new
 * mailbox; start, and let it run. A cut connection resumes where it
 * stopped.
 */
@Composable
fun MoveMailboxCard(accounts: List<Account>) {
    // Always held trimmed, because the field's onValueChange trims. Editing it also clears the
    // found provider, the Microsoft tokens, the error and the result, so a provider or sign-in
    // from an earlier address is never reused.
    val email = remember { mutableStateOf("") }
    // Null until Find succeeds or a provider is picked by hand; its provider selects the step 2
    // branch and several of Start's checks.
    val found = remember { mutableStateOf<AutoSetup.Found?>(null) }
    val pickOpen = remember { mutableStateOf(false) }
    // Read only when the found provider has a blank IMAP host; Start then puts this value in place
    // of that host.
    val customHost = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Result of OAuth.signIn. It is set back to null on a failed or cancelled sign-in and on any
    // address edit, and Start refuses a Microsoft move while it is null.
    val msTokens = remember { mutableStateOf<OAuthTokens?>(null) }
    // Sign-in for Outlook and Microsoft 365; null when it is not set up,
    // and then Microsoft is not offered.
    val msOauth = remember { OAuthConfig.providerFor(Provider.MICROSOFT) }
    // The account the mail goes INTO (defaults to the first one).
    val targetId = remember { mutableStateOf(accounts.firstOrNull()?.id) }
    // Copied into the progress's withTrashAndSpam on every Start, even when resuming, so the box's
    // current value wins over a saved one.
    val withTrash = remember { mutableStateOf(false) }
    // True while a lookup, sign-in or move runs; it disables the inputs and the main buttons and
    // shows Stop, the spinner and the status line.
    val busy = remember { mutableStateOf(false) }
    // Status text shown beside the spinner; each task clears it when it ends.
    val line = remember { mutableStateOf("") }
    // Outcome text of the last move, shown under the buttons; Start clears it, and so does any
    // address edit.
    val result = remember { mutableStateOf<String?>(null) }
    // Validation and lookup messages, shown in the error colour above the buttons; the first
    // failing Start check sets it.
    val error = remember { mutableStateOf<String?>(null) }
    // Coroutines started here belong to this composition and are cancelled when the card leaves
    // it.
    val scope = rememberCoroutineScope()

    // Recomputed on each recomposition, and null when there are no accounts or no account has the
    // chosen id. `saved` is then null as well, as it is for a blank address; otherwise it is
    // looked up by the lowercased address and the target's email.
    val target = accounts.firstOrNull { it.id == targetId.value }
    // A move left part-way through may be waiting on this mailbox. Look it
    // up so the button can say Carry on rather than Start the move.
    val saved = target?.let { t ->
        email.value.takeIf { it.isNotBlank() }
            ?.let { MailboxMoves.store.get(it.lowercase(), t.email) }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp)) {
            Text("Move a mailbox", style = MaterialTheme.typography.titleMedium)
            Text(
                "Changing mail provider? Bring every folder of the old " +
                    "mailbox into one of your accounts here, with dates and " +
                    "read marks kept. The old mailbox is only read, never " +
                    "changed. A cut connection carries on where it stopped, " +
                    "and nothing is copied twice. It moves the whole mailbox: " +
                    "on a ship, run it in port or on shore internet.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(10.dp))

            // Each step heading is plain text; nothing here stops the user from filling the steps
            // out of order, and Start does all the checking.
            Text("Step 1 of 3: the old mailbox", style = MaterialTheme.typography.labelLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = email.value,
                    onValueChange = {
                        email.value = it.trim(); found.value = null; msTokens.value = null
                        error.value = null; result.value = null
                    },
                    enabled = !busy.value, singleLine = true,
                    label = { Text("Old address") },
                    modifier = Modifier.weight(1f),
                )
                // domainOf is checked first, so an address with no domain gets a message without
                // any lookup; otherwise the lookup runs in the card's scope.
                OutlinedButton(
                    enabled = !busy.value,
                    onClick = {
                        if (AutoSetup.domainOf(email.value) == null) {
                            error.value = "Enter the whole address, like name@company.com."
                            return@OutlinedButton
                        }
                        error.value = null; busy.value = true; line.value = "Looking up the old provider…"
                        scope.launch {
                            // Any throwable from the lookup is treated like a null result, so both
                            // end with the same "choose by hand" message.
                            val result = try {
                                AutoSetup.find(email.value, DesktopDns::mx)
                            } catch (_: Throwable) { null }
                            if (result == null) {
                                error.value = "No provider found. Choose it by hand below."
                            } else {
                                found.value = result
                            }
                            // Runs after both outcomes, so the buttons come back whether or not a
                            // provider was found.
                            busy.value = false; line.value = ""
                        }
                    },
                ) { Text("Find") }
            }
            Box {
                TextButton(
                    enabled = !busy.value,
                    onClick = { pickOpen.value = true },
                ) { Text("Choose by hand") }
                DropdownMenu(
                    expanded = pickOpen.value,
                    onDismissRequest = { pickOpen.value = false },
                ) {
                    // Microsoft is listed only when its sign-in config exists; every other
                    // provider is always listed. The Found built here uses the provider's own
                    // hosts, fixed IMAP and SMTP ports and SSL, and the note "Chosen by hand.".
                    Provider.entries.filter { it != Provider.MICROSOFT || msOauth != null }.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p.displayName) },
                            onClick = {
                                found.value = AutoSetup.Found(p, p.imapHost, Provider.IMAP_PORT, Tls.SSL,
                                    p.smtpHost, Provider.SMTP_PORT, Tls.SSL, p.displayName, p.appPasswordUrl,
                                    "Chosen by hand.")
                                pickOpen.value = false; error.value = null
                            },
                        )
                    }
                }
            }

            // The extra hint about the domain pointing elsewhere is added only when the note
            // starts with "Found from your domain", so a by-hand choice never shows it.
            found.value?.let { f ->
                Text(
                    "Old provider: ${f.name}. ${f.note}" +
                        if (f.note.startsWith("Found from your domain"))
                            " If the domain already points to the new provider, " +
                                "choose the old one by hand." else "",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Without Microsoft sign-in, an Outlook mailbox can only come
                // in as a .pst through Import old mail.
                if (f.provider == Provider.MICROSOFT && msOauth == null) {
                    Text(
                        "Outlook and Microsoft 365 mailboxes can't be read " +
                            "with a password. Export them to a .pst file and " +
                            "use Import old mail above.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A server field appears only for the custom provider when the found IMAP host is
                // blank; Start then requires it to be filled.
                if (f.provider == Provider.CUSTOM && f.imapHost.isBlank()) {
                    OutlinedTextField(
                        value = customHost.value,
                        onValueChange = { customHost.value = it.trim() },
                        enabled = !busy.value, singleLine = true,
                        label = { Text("Old IMAP server") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // Example: provider MICROSOFT with a config gives true; MICROSOFT without one, another
            // provider, or no provider at all gives false and shows the password field.
            val microsoft = found.value?.provider == Provider.MICROSOFT && msOauth != null
            // Repeating the msOauth null test lets the compiler treat msOauth as non-null inside
            // this branch; the Boolean alone would not.
            if (microsoft && msOauth != null) {
                Text("Step 2 of 3: sign in to the old mailbox", style = MaterialTheme.typography.labelLarge)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(
                        enabled = !busy.value,
                        onClick = {
                            error.value = null; busy.value = true
                            line.value = "Finish signing in in your browser, then come back here."
                            scope.launch {
                                try {
                                    // The browser opener is passed as a callback and the old
                                    // address as the login hint; the returned tokens replace any
                                    // earlier ones.
                                    msTokens.value = OAuth.signIn(msOauth, { openInBrowser(it) }, loginHint = email.value)
                                } catch (e: CancellationException) { msTokens.value = null
                                    throw e }
                                catch (e: Exception) {
                                    msTokens.value = null
                                    error.value = e.message ?: "Sign-in didn't finish."
                                } finally { busy.value = false; line.value = "" }
                            }
                        },
                    ) { Text(if (msTokens.value == null) "Sign in with Microsoft" else "Sign in again") }
                    // Shows who signed in when the tokens carry an email; with a blank one the
                    // text is just "Signed in.".
                    msTokens.value?.let { t ->
                        val who = t.email.takeIf { it.isNotBlank() }
                            ?.let { " as $it" } ?: ""
                        Text("Signed in$who.", style = MaterialTheme.typography.bodySmall)
                    }
                }
                Text(
                    "Used for this move only; Eagle Mail does not keep " +
                        "this sign-in.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Also shown before any provider is found, and for Microsoft when there is no
                // sign-in config.
                Text("Step 2 of 3: the old mailbox's app password", style = MaterialTheme.typography.labelLarge)
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it; error.value = null },
                    enabled = !busy.value, singleLine = true,
                    label = { Text("App password") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Used for this move only; Eagle Mail does not keep it.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(8.dp))
            Text("Step 3 of 3: the account it goes into", style = MaterialTheme.typography.labelLarge)
            // With no accounts, the chip row below stays empty and Start stops at the "Choose the
            // account" check.
            if (accounts.isEmpty()) {
                Text("Add the new mailbox with Add an account first.", style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip per account; tapping one only changes targetId, and `target` and
                // `saved` follow on the next recomposition.
                accounts.forEach { a ->
                    FilterChip(
                        selected = a.id == targetId.value,
                        onClick = { targetId.value = a.id },
                        enabled = !busy.value,
                        label = { Text(a.email) },
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = withTrash.value, enabled = !busy.value,
                    modifier = Modifier.labelled("Also move Trash and Spam"),
                    onCheckedChange = { withTrash.value = it })
                Text("Also move Trash and Spam")
            }

            // Non-null only when a saved move exists for this address and target and is not done;
            // its copied count is shown.
            val part = saved?.takeIf { !it.isDone }
            if (part != null) {
                Text(
                    "A move from this mailbox stopped part-way (" +
                        Words.n(part.copied, "mail") + " so far). Start carries on from there.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            error.value?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                )
            }

            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // After the checks pass, a blank IMAP host is filled from customHost. A Microsoft
                // mailbox also gets the config's IMAP host, port, TLS and OAUTH2 sign-in. The move
                // starts only if the old mailbox differs from the target and the target's password
                // is saved. The label reads Carry on when `saved` is unfinished.
                Button(
                    enabled = !busy.value,
                    onClick = {
                        error.value = when {
                            // The first true case wins. Example: a valid address with a found
                            // Microsoft provider, a config and no tokens gives "Sign in ...
                            // first", and the password check never runs because it leaves
                            // Microsoft out.
                            AutoSetup.domainOf(email.value) == null -> "Enter the old mailbox's address."
                            found.value == null -> "Press Find, or choose the old provider by hand."
                            found.value?.provider == Provider.MICROSOFT && msOauth == null ->
                                "Outlook and Microsoft 365 mailboxes can't be moved this way. " +
                                    "Use a .pst export and Import old mail."
                            found.value?.provider == Provider.MICROSOFT && msTokens.value == null ->
                                "Sign in to the old mailbox with Microsoft first."
                            // Only the custom provider with no found host needs the typed server;
                            // a custom provider whose lookup did give a host passes.
                            found.value?.provider == Provider.CUSTOM &&
                                found.value?.imapHost.isNullOrBlank() && customHost.value.isBlank() ->
                                "Enter the old IMAP server."
                            found.value?.provider != Provider.MICROSOFT && password.value.isBlank() ->
                                "Enter the old mailbox's app password."
                            // Last, so the address and sign-in messages come first even when no
                            // account exists.
                            target == null -> "Choose the account it goes into."
                            else -> null
                        }
                        if (error.value != null) return@Button
                        val f = found.value!!
                        val mailbox = MailboxMove.oldMailbox(
                            if (f.imapHost.isBlank())
                                f.copy(imapHost = customHost.value) else f,
                            email.value,
                        )
                        val old = if (f.provider == Provider.MICROSOFT && msOauth != null)
                            mailbox.copy(imapHost = msOauth.imapHost, imapPort = msOauth.imapPort,
                                imapTls = msOauth.imapTls, signIn = SignIn.OAUTH2) else mailbox
                        if (MailboxMove.sameMailbox(old, target!!)) {
                            // Reached when MailboxMove.sameMailbox matches the built old mailbox
                            // with the target, and points the user to choosing the old provider by
                            // hand.
                            error.value = "That is the same mailbox. Choose the old " +
                                "provider by hand."
                            return@Button
                        }
                        val pw = Accounts.password(target.id)
                        if (pw == null) {
                            // The target account's password comes from Accounts.password; without
                            // one the move is not started and busy stays false.
                            error.value = "The password for ${target.email} is not " +
                                "saved on this PC."
                            return@Button
                        }
                        busy.value = true; result.value = null; MailboxMoves.stopAsked = false
                        line.value = "Signing in to the old mailbox…"
                        val prior = MailboxMoves.store.get(old.email, target.email)
                        val start = prior?.takeIf { !it.isDone }
                            ?.copy(withTrashAndSpam = withTrash.value)
                            ?: MailboxMove.Progress(old.email, target.email, withTrash.value)
                        scope.launch {
                            // `start` is the unfinished stored progress for this address pair with
                            // the current checkbox value, or else a fresh Progress; passing it is
                            // what makes Carry on continue instead of beginning anew.
                            try {
                                // Both the tokens and the app password are passed whatever the
                                // provider; each progress message replaces the status line.
                                val r = MailboxMoves.move(
                                    old = old, target = target, targetPassword = pw,
                                    oauth = msOauth, tokens = msTokens.value,
                                    oldPassword = password.value,
                                    progress = start,
                                    onProgress = { line.value = it },
                                )
                                // When done, the text gives the moved count plus the first folder
                                // error, if any. Otherwise the move ended early and the text
                                // points to Carry on.
                                result.value = if (r.done) {
                                    "Moved ${r.moved} mails into ${target.email}." +
                                        (r.firstError?.let { " Some folders " +
                                            "were skipped: $it" } ?: "")
                                } else {
                                    "Stopped after ${r.moved} mails; press Carry on to " +
                                        "keep going where it left off."
                                }
                            } catch (e: Exception) {
                                // A failure is reported in the result text, not the error line,
                                // and also points to Carry on; finally frees the buttons after
                                // every outcome.
                                result.value = "The move stopped: ${e.message ?: "no reason given"}. " +
                                    "Press Carry on to continue where it left off."
                            } finally { busy.value = false; line.value = "" }
                        }
                    },
                ) { Text(if (saved != null && !saved.isDone) "Carry on" else "Start the move") }
                if (busy.value) {
                    // Only sets the shared flag and the status text. busy stays true until the
                    // running coroutine's finally, and Start sets the flag back to false before
                    // each run.
                    OutlinedButton(onClick = { MailboxMoves.stopAsked = true; line.value = "Stopping after this mail…" }) { Text("Stop") }
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(4.dp))
                    Text(line.value, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Shown below the buttons in the primary colour until the next Start or address edit.
            result.value?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
