package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.NoSuchFileException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

//region lock gate

// One page of the lock gate: a new PIN after recovery, the recovery-code page,
// the login password page or the PIN page.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AnimatedContentScope.LockPage(
    page: Triple<Boolean, Boolean, *>,
    onUnlocked: () -> Unit,
    byPassword: Boolean,
    field: FocusRequester,
    codeState: MutableState<String>,
    problemState: MutableState<String?>,
    forgotState: MutableState<Boolean>,
    waitState: MutableState<Long>,
    recoveredState: MutableState<Boolean>,
    lostState: MutableState<Boolean>,
    resetNoteState: MutableState<String?>,
    onReset: () -> Unit,
    scope: CoroutineScope,
    askingState: MutableState<Boolean>,
    pinState: MutableState<String>,
    checkingState: MutableState<Boolean>,
    onAuditor: ((String) -> Unit)?,
    auditorModeState: MutableState<Boolean>,
    helloBusyState: MutableState<Boolean>,
    unlockByPassword: () -> Unit,
) {
    // These delegates write straight back into the caller's states, so every change here survives
    // recomposition. checking is read-only on this page.
    var code by codeState
    var problem by problemState
    var forgot by forgotState
    var wait by waitState
    var recovered by recoveredState
    var lost by lostState
    var resetNote by resetNoteState
    var asking by askingState
    var pin by pinState
    val checking by checkingState
    var auditorMode by auditorModeState
    var helloBusy by helloBusyState

    // Only the first two parts of the triple are read here. The recovered page wins over the
    // forgot page when both are true.
    val (forgotPage, recoveredPage) = page
    if (recoveredPage) {
        // The new PIN is stored before the gate opens, so the app is never unlocked without a PIN
        // set.
        NewPin("Choose a new PIN.") { newPin ->
            Security.login.setPin(newPin)
            onUnlocked()
        }
    } else if (forgotPage) {
        Column {
            Text(
                if (Security.login.passwordsLocked)
                    "SEC-005: after 10 wrong tries the PIN alone no longer opens the app. Type the code from your authenticator app, or one of your recovery codes."
                else
                    "Type the code from your authenticator app, or one of your recovery codes."
            )
            OutlinedTextField(
                value = code,
                onValueChange = {
                    code = it
                    problem = null
                },
                modifier = Modifier.fillMaxWidth().focusRequester(field),
                label = { Text("Code") },
                singleLine = true,
            )
            // The error is cleared on every edit, so it never describes a value that has since
            // been changed.
            problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = {
                    forgot = false
                    problem = null
                }) { Text("Back") }
                Button(
                    onClick = {
                        runCatching { Security.login.recover(code) }
                            .onSuccess { recovered = true }
                            .onFailure {
                                problem = errorText(it)
                                // The wait is read again after each failure, so the Unlock button
                                // stays disabled while the lockout runs.
                                wait = Security.login.waitMs()
                            }
                    },
                    enabled = wait == 0L,
                ) { Text("Unlock") }
                // Clearing the note on each toggle stops an old reset message from showing when
                // the section is opened again.
                TextButton(onClick = {
                    lost = !lost
                    resetNote = null
                }) { Text("Lost them too?") }
            }
            AnimatedVisibility(lost) {
                Column {
                    resetNote?.let { Text(it) }
                    TextButton(
                        onClick = {
                            scope.launch {
                                asking = true
                                try {
                                    onReset()
                                } finally {
                                    asking = false
                                }
                            }
                        },
                        enabled = !asking,
                    ) { Text("Reset") }
                }
            }
        }
    } else {
        if (byPassword) {
            Column {
                // If the profile cannot be read, the text falls back to "admin" rather than
                // failing the page.
                val boss = runCatching { AppData.profile.mainAdmin }.getOrDefault("admin")
                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        pin = it
                        problem = null
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(field).onPreviewKeyEvent { event ->
                        // Enter unlocks, as the button does
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter &&
                            wait == 0L && pin.isNotEmpty() && !checking
                        ) {
                            // Returning true consumes Enter, so the field does not also handle it.
                            // Any other key returns false and reaches the field.
                            unlockByPassword()
                            true
                        } else {
                            false
                        }
                    },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                AnimatedVisibility(wait > 0L) {
                    // This rounds up to whole seconds and never shows 0 while waiting. For
                    // example, 2500 ms shows 3 s and 400 ms shows 1 s.
                    Text("Too many wrong tries. Try again in ${wait / 1000 + 1} s.")
                }
                Text(
                    "The password your $boss set for your login ID. Forgot it? Ask the $boss to set a new one, then type the new one here while this PC can reach the $boss's PC.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The button has the same conditions as the Enter key, including no check
                    // already running, so one unlock cannot start twice.
                    Button(
                        onClick = { unlockByPassword() },
                        enabled = wait == 0L && pin.isNotEmpty() && !checking,
                    ) {
                        Text(if (checking) "Asking the $boss\u2026" else "Unlock")
                    }
                    if (onAuditor != null) {
                        // The Auditor button is shown only when the caller passes a handler. It
                        // switches mode and clears any old error.
                        TextButton(onClick = {
                            auditorMode = true
                            problem = null
                        }) { Text("Auditor") }
                    }
                }
            }
        } else {
            Column {
                // This is shared by the Enter key and the button, so both paths set the error and
                // the wait the same way.
                fun unlockByPin() {
                    runCatching { Security.login.unlock(pin) }
                        .onSuccess { onUnlocked() }
                        .onFailure {
                            problem = errorText(it)
                            wait = Security.login.waitMs()
                        }
                }

                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        pin = it
                        problem = null
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(field).onPreviewKeyEvent { event ->
                        // Enter unlocks, as the button does
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter &&
                            wait == 0L && pin.isNotEmpty()
                        ) {
                            unlockByPin()
                            true
                        } else {
                            false
                        }
                    },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                AnimatedVisibility(wait > 0L) {
                    Text("Too many wrong tries. Try again in ${wait / 1000 + 1} s.")
                }
                // This only hints at the way out. The PIN field still accepts input while the lock
                // is on.
                AnimatedVisibility(Security.login.passwordsLocked) {
                    Text("The PIN alone no longer opens the app. Use \"Forgot PIN?\" to continue.")
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { unlockByPin() },
                        enabled = wait == 0L && pin.isNotEmpty(),
                    ) { Text("Unlock") }
                    // helloBusy is set before the launch, so the button is disabled at once, even
                    // before the coroutine runs.
                    TextButton(
                        onClick = {
                            helloBusy = true
                            scope.launch {
                                runCatching { Security.login.unlockWithHello() }
                                    .onSuccess { onUnlocked() }
                                    .onFailure { problem = errorText(it) }
                                // This runs after success or failure, because runCatching keeps
                                // the error from skipping it.
                                helloBusy = false
                            }
                        },
                        enabled = !helloBusy,
                    ) { Text("Windows Hello") }
                    TextButton(onClick = {
                        forgot = true
                        problem = null
                    }) { Text("Forgot PIN?") }
                    if (onAuditor != null) {
                        TextButton(onClick = {
                            auditorMode = true
                            problem = null
                        }) { Text("Auditor") }
                    }
                }
            }
        }
    }
}

/**
 * Order matters: FileNotFoundException, NoSuchFileException and EOFException are all IOExceptions,
 * so they must come before the IOException branch or they would get its general text.
 */
fun errorText(error: Throwable): String = when (error) {
    is SecurityException -> wrongPinText(error)
    is FileNotFoundException -> "No Eagle vault was found there. Check the path and try again."
    is NoSuchFileException -> "No Eagle vault was found there. Check the path and try again."
    is EOFException -> "That file is not a valid Eagle vault."
    is IOException ->
        "Eagle could not open that vault. Check the path and try again. If the file is not an Eagle vault, import its data from JMAP instead."
    else -> error.message ?: "Something went wrong. Try again."
}
//endregion
