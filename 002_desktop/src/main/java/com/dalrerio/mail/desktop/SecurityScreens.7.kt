/*
 * Shows a read-only auditor sign-in form with email and password fields and a lockout after
 * repeated failures. The form keeps its fields, error message, failure count and lock deadline in
 * remembered Compose state. Pressing Continue checks the lock first, then calls Auditors.signIn
 * with the trimmed email and the password. A non-null result resets the count and goes to onIn. A
 * null result counts a failure, and the third one starts a one-minute lock.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.records.Auditors

/**
 * Read-only auditor sign-in. After too many wrong tries the sign-in locks briefly.
 */
@Composable
private fun AuditorSignIn(
    onBack: () -> Unit,
    onIn: (Auditors.Auditor) -> Unit,
) {
    // The click handler reads the current values through the state objects, not through the plain
    // vals captured in this composition.
    val emailState =  remember { mutableStateOf("") };   val email = emailState.value
    val passwordState =  remember { mutableStateOf("") };   val password = passwordState.value
    val problemState =  remember { mutableStateOf<String?>(null) };   val problem = problemState.value
    // Counts consecutive failures. It resets to 0 on success and again when a lock starts.
    val triesState =  remember { mutableStateOf(0) }
    // The lock deadline in epoch milliseconds. A value of 0 is always in the past, so it means no
    // lock.
    val waitUntilState =  remember { mutableStateOf(0L) }

    val requester =  remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the form enters composition; runCatching drops any
    // failure from requestFocus.
    LaunchedEffect(Unit) {
        runCatching { requester.requestFocus() }
    }
    Column {
        Text("Auditor sign-in (read-only)", style = MaterialTheme.typography.titleMedium)
        // Each edit clears the shown problem so an old message does not linger.
        OutlinedTextField(
            value = email,
            onValueChange = { emailState.value = it; problemState.value = null },
            label = { Text("Reviewer email") },
            modifier = Modifier.fillMaxWidth().focusRequester(requester),
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { passwordState.value = it; problemState.value = null },
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        if (problem != null) Text(problem!!, color = MaterialTheme.colorScheme.error)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onBack) { Text("Back") }
            // Enabled only once the email contains '@' and the password is not empty.
            Button(onClick = {
                if (waitUntilState.value > System.currentTimeMillis()) problemState.value = "Locked — too many attempts."
                else {
                    // The email is trimmed, but the password is sent exactly as typed.
                    val a =
                        Auditors.signIn(emailState.value.trim(), passwordState.value, root = DIR)
                    if (a != null) {
                        triesState.value = 0
                        onIn(a)
                    }
                    else {
                        // For example, the third failure at time t locks until t+60000, and clicks
                        // before then skip signIn without adding to the count.
                        triesState.value++
                        if (triesState.value >= 3) {
                            // lock out too-fast brute force
                            waitUntilState.value = System.currentTimeMillis() +
                                60_000L
                            triesState.value = 0
                            problemState.value = "Locked — too many attempts. Try later."
                        }
                        else problemState.value = "Sign-in failed."
                    }
                }
            }, enabled = email.contains('@') && password.isNotEmpty()) {
                Text("Continue")
            }
        }
    }
}
