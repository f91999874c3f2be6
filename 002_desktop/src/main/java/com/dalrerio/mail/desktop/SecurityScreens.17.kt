package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

// The admin-change dialog appears above whichever settings page is open.
@Composable
private fun adminCodeContent(
    gate: AdminGate, what: String, field: FocusRequester,
    code: MutableState<String>, problem: MutableState<String?>
) {
    Column {
        // Only shown when the gate demands a new code; the text warns that a code just used may
        // not work again.
        if (gate.fresh) {
            Text(
                "$what takes a new code each time, even while admin changes are open. " +
                    "Wait for the next code if the last one was just used.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            if (Security.login.passwordMode)
                "$what is an admin change. Type your ID password. " +
                    "Admin changes then stay open for 15 minutes."
            else
                "$what is an admin change. Type the code from your authenticator app (or a recovery " +
                    "code). Admin changes then stay open for 15 minutes. Deleted the entry from the " +
                    "authenticator app? Use a recovery code, then Settings \u203a Security \u203a Link " +
                    "the authenticator again."
        )
        OutlinedTextField(
            value = codeText(code),
            onValueChange = { onCodeChanged(code, problem, it) },
            modifier = Modifier.fillMaxWidth().focusRequester(field),
            label = { Text("Code") },
            singleLine = true
        )
        problemText(problem)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun adminHostContent(content: @Composable () -> Unit, gate: AdminGate) {
    // The page stays composed underneath, so closing the dialog returns to it unchanged.
    content()
    val pending = gate.pending
    if (pending != null) {
        val (what, action) = pending
        // Keyed on the change's label, so typed text and any error reset when a different admin
        // change asks for a code.
        val code = remember(what) { mutableStateOf("") }
        val problem = remember(what) { mutableStateOf<String?>(null) }
        val field = remember { FocusRequester() }
        // Put the cursor in the code field whenever a new admin change asks for a code.
        LaunchedEffect(what) { field.requestFocus() }
        // Dismissing drops the pending change without running it and clears the fresh-code notice.
        AlertDialog(
            onDismissRequest = { gate.pending = null; gate.fresh = false },
            title = { dialogTitle(gate) },
            text = { adminCodeContent(gate, what, field, code, problem) },
            confirmButton = { confirmButton(code, what, action, problem, gate) },
            dismissButton = { dismissButton(gate) }
        )
    }
}

// ── 9. Security ────────────────────────────────────────────────────────

private fun toggleHello(admin: AdminGate, hello: MutableState<Boolean>, on: Boolean) = admin.run(
    if (on) "Turning on Windows Hello" else "Turning off Windows Hello"
) {
    Security.helloOn = on
    setHello(hello, on)
}

private fun onDeskChanged(desk: MutableState<String>, it: String) = setDesk(desk, it)

/**
 * Leading and trailing spaces are dropped only here, when the value is copied into the state;
 * other fields are kept as they are.
 */
private fun deskState(desk: MutableState<String>, it: MailPrefs.State) =
    it.copy(desk = deskText(desk).trim())

/**
 * Keeps digits only, capped at 12; for example, "12 34-56" becomes "123456".
 */
private fun onCurrentChanged(current: MutableState<String>, it: String) =
    setCurrent(current, it.filter { c -> c.isDigit() }.take(12))
