package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.PairingInvite

/** The card body of [Centered]: padded, vertically scrolling column around the content. */
@Composable
private fun ColumnScope.CenteredCardContent(content: @Composable () -> Unit) =
    Column(Modifier.padding(32.dp).verticalScroll(rememberScrollState()), content = { content() })

/** First-run security: set the server sign-in password, choose the PIN, link a phone, save the recovery codes. */
@Composable
fun SecuritySetup(onDone: () -> Unit) {
    val invite = Net.invite
    // Without an invite the network step is skipped and setup opens on the PIN.
    val step = remember { mutableStateOf(if (invite == null) SecStep.PIN else SecStep.NETWORK) }
    val codes = remember { mutableStateOf(listOf<String>()) }
    // Note handed back by the network step, shown under the title.
    val ownNote = remember { mutableStateOf<String?>(null) }
    Centered {
        PageTitle("Protect Eagle Mail")
        // The network step isn't counted among the numbered steps.
        if (step.value != SecStep.NETWORK) {
            // The number follows SecStep's declaration order, so reordering the enum changes the
            // shown step.
            Text("Step ${step.value.ordinal + 1} of 3", style = MaterialTheme.typography.labelMedium)
        }
        ownNote.value?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(12.dp))
        AnimatedContent(step.value) { current ->
            when (current) {
                // NETWORK is only the starting step when an invite exists, and nothing moves back
                // to it, so invite is non-null here.
                SecStep.NETWORK -> NetworkSignIn(invite!!, onDone) { note ->
                    ownNote.value = note
                    step.value = SecStep.PIN
                }
                SecStep.PIN -> NewPin("Choose a PIN of 6 to 12 digits. You type it each time you open Eagle Mail.") {
                    // setPin returns the recovery codes; they are kept here until the CODES step
                    // shows them.
                    codes.value = Security.login.setPin(it, true)
                    // The new PIN unlocks right away, so the user is not asked for it again during
                    // setup.
                    Security.login.unlock(it)
                    step.value = SecStep.PHONE
                }
                SecStep.PHONE -> LinkPhone { step.value = SecStep.CODES }
                SecStep.CODES -> RecoveryCodes(codes.value, onDone)
            }
        }
    }
}

/** Password field change: keeps at most 128 characters and clears the shown problem. */
private fun NetworkSignInPasswordChanged(
    password: MutableState<String>,
    problem: MutableState<String?>,
    input: String
) {
    // Longer input is cut, not rejected: pasting 200 characters keeps the first 128.
    password.value = input.take(128)
    problem.value = null
}

/** Joins the network with the invite and password; on failure stops waiting and shows the error. */
private fun RowScope.NetworkSignInSubmit(
    problem: MutableState<String?>,
    waiting: MutableState<Boolean>,
    invite: PairingInvite,
    password: MutableState<String>
) {
    problem.value = null
    waiting.value = true
    runCatching { Net.join(invite, password.value) }
        .onFailure {
            // Waiting is reset only on failure.
            waiting.value = false
            problem.value = errorText(it)
        }
}
