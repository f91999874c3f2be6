/*
 * The form keeps every field in its own remembered state and hands the state holders themselves,
 * not their values, to the suspend helpers lookUpMailSetup, addAccountFinish and submitAccount, so
 * whatever those helpers write shows up in the form on the next recomposition. Each action clears
 * the error and sets busy before launching its job, and busy disables the buttons and shows the
 * spinner. The chosen provider picks the path: with an OAuth config the browser sign-in button
 * replaces the password field, and CUSTOM alone shows the hand-typed server fields.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.mail.AutoSetup
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.Tls
import kotlinx.coroutines.launch

/**
 * Adds a mailbox: the address finds the provider's settings, then either the browser sign-in
 * (Microsoft, Google) or the password is tested against the server before the account is
 * saved through the admin gate. [onDone] runs once it is saved.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddAccount(onDone: () -> Unit) {
    // The admin gate is passed to both finishing helpers, which save the account through it.
    val admin = LocalAdmin.current
    // Jobs launched in this scope are tied to the composition and are cancelled when the form
    // leaves it.
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val provider = remember { mutableStateOf(Provider.CUSTOM) }
    val imapHost = remember { mutableStateOf("") }
    // Ports are held as text so the field can be edited freely; they are parsed with toIntOrNull
    // only when enabling and submitting, so an empty field becomes null.
    val imapPort = remember { mutableStateOf(Provider.IMAP_PORT.toString()) }
    val imapTls = remember { mutableStateOf(Tls.SSL) }
    val smtpHost = remember { mutableStateOf("") }
    val smtpPort = remember { mutableStateOf(Provider.SMTP_PORT.toString()) }
    val smtpTls = remember { mutableStateOf(Tls.SSL) }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The result of the last settings lookup, or null before one has run or after the address has
    // changed.
    val found = remember { mutableStateOf<AutoSetup.Found?>(null) }
    val p = provider.value
    // Recomputed on each recomposition from the chosen provider: non-null selects the browser
    // sign-in branch, null selects the password branch.
    val oauth = OAuthConfig.providerFor(p)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing the address also clears found, so the note from the previous lookup
            // disappears until settings are looked up again.
            OutlinedTextField(
                email.value, { email.value = it; found.value = null },
                label = { Text("Email address") }, singleLine = true,
                modifier = Modifier.width(320.dp).labelled("Email address"),
            )
            // Enabled only while no job runs and domainOf can take a domain from the address, so a
            // text without a domain cannot start a lookup.
            OutlinedButton(
                enabled = !busy.value && AutoSetup.domainOf(email.value) != null,
                onClick = {
                    error.value = null; busy.value = true
                    scope.launch {
                        // All eleven state holders go in, so the helper can change the provider,
                        // hosts, ports and encryption as well as busy and error.
                        lookUpMailSetup(email, busy, error, found, provider, imapHost, imapPort, imapTls, smtpHost, smtpPort, smtpTls)
                    }
                },
            ) { Text("Find settings") }
        }
        found.value?.let { Text(it.note, style = MaterialTheme.typography.bodySmall) }
        Text("Provider", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per provider; picking one also clears any earlier error, since it may
            // belong to another provider.
            Provider.entries.forEach { each ->
                FilterChip(selected = p == each, onClick = { provider.value = each; error.value = null }, label = { Text(each.displayName) })
            }
        }
        // Help text is shown only on the password path.
        if (oauth == null) Text(p.help, style = MaterialTheme.typography.bodySmall)
        // For other providers the IMAP and SMTP state is kept but hidden, and the Sign in check
        // below ignores it.
        if (p == Provider.CUSTOM) {
            ServerFields("IMAP", imapHost, imapPort, imapTls)
            ServerFields("SMTP", smtpHost, smtpPort, smtpTls)
        }
        if (oauth != null) {
            // Microsoft and Google sign in through the browser; no password is typed here.
            Button(
                enabled = !busy.value,
                onClick = {
                    error.value = null; busy.value = true
                    scope.launch { addAccountFinish(oauth, p, email, admin, onDone, error, busy) }
                },
            ) { Text("Sign in with ${oauth.name}") }
        } else {
            OutlinedTextField(
                password.value, { password.value = it },
                label = { Text(if (p.appPasswordUrl.isNotBlank()) "App password" else "Password") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.width(320.dp).labelled("Password"),
            )
            // Email must be non-blank and password non-empty; CUSTOM also needs both hosts and two
            // ports that parse. For example, an SMTP port of "" or "99999999999" gives null from
            // toIntOrNull, because the second overflows Int, so the button stays off.
            Button(
                enabled = !busy.value && email.value.isNotBlank() && password.value.isNotEmpty() &&
                    (p != Provider.CUSTOM || (imapHost.value.isNotBlank() && smtpHost.value.isNotBlank() &&
                        imapPort.value.toIntOrNull() != null && smtpPort.value.toIntOrNull() != null)),
                onClick = {
                    error.value = null; busy.value = true
                    scope.launch {
                        // Ports go in as Int?, so a provider other than CUSTOM still receives
                        // whatever the hidden port fields hold.
                        submitAccount(
                            p, imapPort.value.toIntOrNull(), smtpPort.value.toIntOrNull(), admin, email, imapHost, smtpHost,
                            imapTls, smtpTls, password, error, busy, onDone,
                        )
                    }
                },
            ) { Text("Sign in") }
        }
        // Nothing in this composable sets busy back to false; that is left to the launched
        // helpers, which receive busy.
        if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        // Errors written by any of the helpers appear here, under the whole form.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** Host, port and encryption of one leg of a hand-typed provider. */
@Composable
private fun ServerFields(leg: String, host: MutableState<String>, port: MutableState<String>, tls: MutableState<Tls>) {
    // The leg name only builds the labels; the same composable serves both IMAP and SMTP.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each keystroke is trimmed, so spaces can never stay at either end of a host.
        OutlinedTextField(host.value, { host.value = it.trim() }, label = { Text("$leg server") }, singleLine = true, modifier = Modifier.width(240.dp))
        // Non-digits are dropped as typed, so pasting "993a" leaves "993"; the field can still
        // become empty.
        OutlinedTextField(port.value, { port.value = it.filter(Char::isDigit) }, label = { Text("Port") }, singleLine = true, modifier = Modifier.width(90.dp))
        // One chip per Tls entry, and exactly one of them is selected at a time.
        Tls.entries.forEach { t -> FilterChip(selected = tls.value == t, onClick = { tls.value = t }, label = { Text(t.label) }) }
    }
}
