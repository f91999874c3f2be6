package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Reset panel shown on the lock screen: explains how to get a sign-in reset and,
// on a member PC, offers to ask the main PC for it.
@Composable
@Suppress("CognitiveComplexMethod")
private fun AnimatedVisibilityScope.resetPanel(onReset: () -> Unit, scope: CoroutineScope, asking: MutableState<Boolean>, resetNote: MutableState<String>) {
    // If reading the profile throws, the text falls back to "admin" and "network" instead of
    // failing the lock screen.
    val boss = runCatching { AppData.profile.mainAdmin }.getOrDefault("admin")
    val netName = runCatching { AppData.profile.networkName }.getOrDefault("network")
    Column(modifier = Modifier.padding(top = 8.dp)) {
        if (Net.mode == Net.Mode.MEMBER) {
            // Member PC: explain the approval flow and offer to ask the main PC.
            Text("Ask the $boss to approve a sign-in reset for your ID on the $netName page of their PC. " +
                    "Then press the button: this PC asks the $boss's PC, and if it is approved you set " +
                    "up a new PIN and link your authenticator again. Your mail and records stay.",
                style = MaterialTheme.typography.bodySmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button is disabled and relabelled while isAsking is true, so a second press
                // can't start another request.
                Button(
                    enabled = !isAsking(asking),
                    onClick = { resetClicked(scope, asking, resetNote, onReset) }
                ) { Text(if (isAsking(asking)) "Asking…" else "Ask the $boss's PC for the reset") }
            }
        } else {
            // Standalone or main PC: no button, only the options are explained.
            Text("SEC-006: without the authenticator or a recovery code this PC can't tell it is you. " +
                    "On a ship or office network the $boss can approve a reset; on a PC on its own, " +
                    "restore from a backup with its recovery passphrase (Backups page on another PC, or a fresh install).",
                style = MaterialTheme.typography.bodySmall)
        }
        // The note appears under either branch, and only when there is one.
        val reset = currentResetNote(resetNote)
        if (reset != null) {
            Text(
                reset,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

private fun onPinChanged(pin: MutableState<String>, problem: MutableState<String?>, it: String) {
    // Input longer than 128 characters is cut, not rejected: pasting 200 characters keeps the
    // first 128, so the field never holds more.
    setPin(pin, it.take(128))
    // Any edit clears the shown problem, so an old error doesn't stay under a PIN the user has
    // since changed.
    setProblem(problem, null)
}
