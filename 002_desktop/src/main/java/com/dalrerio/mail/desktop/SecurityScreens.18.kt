package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The user PIN: a button until a change is requested, then the current PIN and the new one.
 * The state is owned by the security settings screen.
 */
@Composable
private fun PinChangeCard(
    currentState: MutableState<String>,
    changingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
) {
    var current by currentState
    var changing by changingState
    var message by messageState

    AnimatedContent(changing) { isChanging ->
        if (!isChanging) {
            OutlinedButton(onClick = {
                changing = true
                message = null
            }) { Text("Change PIN…") }
        } else {
            Column {
                OutlinedTextField(
                    value = current, onValueChange = { current = it },
                    label = { Text("Current PIN") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.width(320.dp)
                )
                NewPin(intro = "Then the new PIN.") { newPin ->
                    Security.login.changePin(current, newPin)
                    AppData.records.append(
                        "SEC", AppData.user, mapOf("event" to "PIN changed"))
                    changing = false
                    // The entered PIN is cleared only after a successful change, so reopening the
                    // card starts empty.
                    current = ""
                    message = "PIN changed."
                }
            }
        }
    }
}

/** Linking the authenticator app again needs a fresh admin check first. */
private fun startRelink(
    admin: AdminGate,
    messageState: MutableState<String?>,
    relinkingState: MutableState<Boolean>,
) {
    // Clears any earlier message before the admin check begins.
    messageState.value = null
    admin.runFresh("Linking the authenticator app again") {
        // This is set only inside the callback, so relinking starts after the fresh admin check
        // passes.
        relinkingState.value = true
    }
}
