package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.records.Auditors
import kotlinx.coroutines.CoroutineScope

/**
 * Chooses, in this order, auditor sign-in, code recovery, new password after recovery, or the
 * password or PIN form.
 */
@Composable
private fun LockScreenContent(
    onAuditor: ((Auditors.Auditor) -> Unit)?, auditorMode: MutableState<Boolean>,
    forgot: MutableState<Boolean>, recovered: MutableState<Boolean>, onUnlocked: () -> Unit,
    byPassword: Boolean, field: FocusRequester, code: MutableState<String>,
    problem: MutableState<String?>, wait: MutableState<Long>,
    lost: MutableState<Boolean>, resetNote: MutableState<String>,
    onReset: () -> Unit, scope: CoroutineScope, asking: MutableState<Boolean>,
    pin: MutableState<String>, checking: MutableState<Boolean>,
    helloBusy: MutableState<Boolean>
) {
    PageTitle("Eagle Mail is locked")
    Text(
        Security.accountName,
        style = MaterialTheme.typography.labelMedium
    )
    Spacer(Modifier.height(12.dp))
    // Auditor mode replaces the whole lock form and returns early, but only while a handler
    // exists; with onAuditor null the flag is ignored and the normal form shows.
    if (auditorMode.value && onAuditor != null) {
        AuditorSignIn({ auditorMode.value = false }, onAuditor)
        return
    }
    // The content switches whenever either the forgot or the recovered flag changes; the third
    // slot is always Unit.
    AnimatedContent(Triple(forgot.value, recovered.value, Unit)) { (isForgot, isRecovered, _) ->
        if (isForgot) {
            // Remembered inside the forgot branch, so the recovery steps start at "email" each
            // time this branch is shown again.
            val step = remember { mutableStateOf("email") }
            ForgotCodeBody(
                stepState = step, forgotState = forgot,
                recoveredState = recovered, onRecovered = onUnlocked
            )
            return@AnimatedContent
        }
    if (isRecovered) {
        // After a code recovery only a new password unlocks the account.
        CenteredColumn {
            Text(
                "Old password or PIN is no longer valid", fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Text(
                "Your code opened the account. Set a new password so the old password or PIN cannot be used again.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            SetAccountPassword(recovered, onUnlocked)
        }
        return@AnimatedContent
    }
    if (byPassword) {
        LockScreenPasswordForm(
            code = code, problem = problem, wait = wait,
            tries = remember { mutableStateOf(0) }, onUnlocked = onUnlocked,
            lost = lost, forgot = forgot,
            note = {
                if (resetNote.value.isNotBlank()) {
                    Text(
                        resetNote.value, color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center
                    )
                } else if (onAuditor != null) {
                    TextButton(onClick = { auditorMode.value = true }) {
                        Text("Sign in as auditor instead")
                    }
                }
            })
    } else {
        LockScreenPinForm(
            onUnlocked = onUnlocked, lost = lost, forgot = forgot,
            resetNote = resetNote, onReset = onReset, scope = scope,
            asking = asking, pin = pin, checking = checking,
            note = {
                if (onAuditor != null) {
                    TextButton(onClick = { auditorMode.value = true }) {
                        Text("Sign in as auditor instead")
                    }
                }
            })
    }
    }
}

/** Sign-in form for auditors: email and password, with a one-minute wait after five failed tries. */
@Composable
private fun AuditorSignIn(onBack: () -> Unit, onIn: (Auditors.Auditor) -> Unit) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val tries = remember { mutableStateOf(0) }
    val waitUntil = remember { mutableStateOf(0L) }
    CenteredColumn {
        Text("Sign in as auditor", fontWeight = FontWeight.SemiBold)
        Text(
            "The email and password you were sent when the owner added you to the audit trail.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center
        )
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it.trim(); problem.value = null },
            label = { Text("Email") }, singleLine = true, modifier = Modifier.width(360.dp)
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it; problem.value = null },
            label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.width(360.dp)
        )
        problem.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onBack) { Text("Back") }
            Button(
                onClick = {
                    if (System.currentTimeMillis() < waitUntil.value) {
                        problem.value = "Too many tries. Wait a minute."
                        return@Button
                    }
                    val who = RecordsDesk.signInAuditor(
                        email.value,
                        password.value.toCharArray()
                    )
                    if (who != null) {
                        onIn(who)
                    } else {
                        tries.value++
                        password.value = ""
                        // The fifth failure starts a 60,000 ms wait and resets the count, so a
                        // failure at time t blocks tries until t + 60,000 and then allows five
                        // more.
                        if (tries.value >= 5) {
                            waitUntil.value = System.currentTimeMillis() + 60_000
                            tries.value = 0
                        }
                        problem.value = "The email or password is wrong, or the auditor ID has ended."
                        // A failure while writing the audit record is swallowed, so the refusal
                        // message set above still shows.
                        runCatching {
                            AppData.records.append(
                                "SEC", "auditor sign-in", mapOf(
                                    "event" to "Auditor sign-in refused",
                                    "email" to email.value
                                )
                            )
                        }
                    }
                }, enabled = email.value.isNotBlank() && password.value.isNotEmpty()
            ) { Text("Sign in") }
        }
    }
}

/**
 * Opens admin with the typed code and runs the waiting admin action; on success the
 * pending request is cleared, otherwise the error is shown.
 */
@Composable
private fun AdminHostUnlockButton(
    code: MutableState<String>,
    what: String,
    action: () -> Unit,
    problem: MutableState<String?>,
    gate: AdminGate,
) {
    Button(
        onClick = {
        runCatching {
            // If openAdmin throws, the admin action never runs and the pending request stays, so
            // the user can retry or cancel.
            Security.login.openAdmin(code.value)
            Security.admin(what, action)
        }.onSuccess { gate.pending = null; gate.fresh = false }
            .onFailure { problem.value = errorText(it) }
    }
    ) { Text("Unlock") }
}

@Composable
private fun AdminHostCancelButton(gate: AdminGate) {
    TextButton(
        onClick = {
            gate.pending = null
            gate.fresh = false
        }) { Text("Cancel") }
}

@Composable
private fun AdminHostHint(gate: AdminGate) {
    Text(
        if (gate.fresh) "A fresh admin code is needed"
        else "Admin code needed"
    )
}

private fun adminHostCodeChanged(
    code: MutableState<String>,
    problem: MutableState<String?>,
    it: String,
) {
    // Input beyond 11 characters is dropped rather than rejected.
    code.value = it.take(11)
    problem.value = null
}
