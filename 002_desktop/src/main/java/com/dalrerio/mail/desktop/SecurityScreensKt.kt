package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

// The relink and recovery-code sections of the security settings screen.
// Members used here and declared elsewhere in this file:
//   private fun LinkPhone(relink: Boolean, onLinked: () -> Unit)
//   private fun RecoveryCodes(codes: List<String>, onDone: () -> Unit)
//   private fun startRelink(admin: AdminGate, message: MutableState<String>, relinking: MutableState<Boolean>)

/** The relink step of the security settings screen. */
@Composable
private fun RelinkSection(
    admin: AdminGate,
    message: MutableState<String>,
    relinking: MutableState<Boolean>,
) {
    // The section swaps between the button and the linking flow whenever relinking changes. Branch
    // on working, not relinking.value, so the outgoing content keeps its own state while the
    // transition animates.
    AnimatedContent(
        targetState = relinking.value,
        label = "relink-section",
    ) { working ->
        if (!working) {
            OutlinedButton(onClick = { startRelink(admin, message, relinking) }) {
                Text("Re-link authenticator app (for example after replacing your phone)")
            }
        } else {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LinkPhone(
                    relink = true,
                    onLinked = {
                        // Codes from the previously linked app stop working.
                        relinking.value = false
                        message.value =
                            "Authenticator app linked again. Delete the old Eagle Mail entry from the app; its codes no longer work."
                    },
                )
                // Cancel only leaves the linking flow. It leaves message unchanged, unlike a
                // completed link.
                TextButton(onClick = { relinking.value = false }) {
                    Text("Cancel")
                }
            }
        }
    }
}

/** Newly issued recovery codes, cleared once saving them is confirmed. */
@Composable
private fun RecoveryCodesSection(
    codes: MutableState<List<String>>,
    message: MutableState<String>,
) {
    // The section shows only while codes is non-empty, so emptying the list in onDone is what
    // hides it.
    AnimatedVisibility(visible = codes.value.isNotEmpty()) {
        RecoveryCodes(
            codes = codes.value,
            onDone = {
                codes.value = emptyList()
                message.value = "New recovery codes saved."
            },
        )
    }
}
