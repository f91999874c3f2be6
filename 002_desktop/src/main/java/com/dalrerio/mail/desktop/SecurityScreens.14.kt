package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Lock screen: the wait notices, the PIN input handler, and the row of unlock actions.

@Composable
private fun AnimatedVisibilityScope.lockScreenWaitNotice(wait: MutableState<Long>) {
    // Rounds the remaining milliseconds up, so a positive wait never shows as 0 s: 1500 gives
    // (1500 + 999) / 1000 = 2 s, and 1000 gives 1 s.
    Text(
        "Try again in ${(lockScreenLambda20(wait) + 999) / 1000} s.",
        color = MaterialTheme.colorScheme.error
    )
}

@Composable
private fun RowScope.lockScreenUnlockLabel(boss: String, checking: MutableState<Boolean>) {
    Text(if (lockScreenLambda39(checking)) "Asking the $boss's PC…" else "Unlock")
}

private fun lockScreenPinChanged(
    pin: MutableState<String>,
    problem: MutableState<String>,
    input: String
) {
    // Keep only digits, at most 12 of them.
    lockScreenLambda15(pin, input.filter(Character::isDigit).take(12))
    // Clears any earlier error as soon as the PIN is edited.
    lockScreenLambda18(problem, null)
}

@Composable
private fun AnimatedVisibilityScope.lockScreenWaitNoticeAfterPin(
    wait: MutableState<Long>
) {
    // Rounds up to whole seconds, like the wait notice above.
    Text(
        "Try again in ${(lockScreenLambda20(wait) + 999) / 1000} s.",
        color = MaterialTheme.colorScheme.error
    )
}

@Composable
private fun ColumnScope.lockScreenActions(
    flowRow: FlowRowScope,
    onUnlocked: () -> Unit,
    scope: CoroutineScope,
    onAuditor: ((Nothing) -> Unit)?,
    wait: MutableState<Long>,
    pin: MutableState<String>,
    helloBusy: MutableState<Boolean>,
    problem: MutableState<String>,
    forgot: MutableState<Boolean>,
    auditorMode: MutableState<Boolean>
) {
    with(flowRow) {
        // PIN unlock needs no running wait and at least 6 digits.
        val enabled = lockScreenLambda20(wait) == 0L && lockScreenLambda14(pin).length >= 6
        Button(onClick = { lockScreenUnlockByPin(this@lockScreenActions, pin, onUnlocked, problem, wait) }, enabled = enabled) {
            Text("Unlock")
        }
        if (Security.helloOn) {
            // Disabled while a request is running, which blocks a second concurrent one, and also
            // during a wait, like the PIN button.
            OutlinedButton(onClick = { lockScreenHello(scope, helloBusy, onUnlocked, problem) }, enabled = !lockScreenLambda35(helloBusy) && lockScreenLambda20(wait) == 0L) {
                Icon(
                    Icons.Outlined.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text("Identify")
            }
        }
        // Clears the current error so it does not carry over into the forgot-PIN flow.
        TextButton(onClick = {
            lockScreenLambda24(forgot, true)
            lockScreenLambda18(problem, null)
        }) { Text("Forgot PIN") }
        // Shown only when a handler is supplied; with no handler, auditor mode cannot be entered
        // from here.
        if (onAuditor != null) {
            TextButton(onClick = {
                lockScreenLambda3(auditorMode, true)
                lockScreenLambda18(problem, null)
            }) {
                Text("Auditor mode")
            }
        }
    }
}
