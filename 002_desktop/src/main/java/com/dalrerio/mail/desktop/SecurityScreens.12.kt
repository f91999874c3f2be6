package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun ColumnScope.newPinSubmit(
    pin: MutableState<String>,
    problem: MutableState<String?>,
    firstFocus: FocusRequester,
    again: MutableState<String>,
    onPin: (String) -> Unit,
): Unit {
    // The length is checked before the match, so a short first PIN is reported even if both fields
    // agree.
    if (newPinValue(pin).length < 6) {
        setNewPinProblem(problem, "The PIN needs at least 6 digits.")
        // Focus is requested inside runCatching because requestFocus can throw when the requester
        // is not attached.
        runCatching { firstFocus.requestFocus() }
        return
    }
    if (newPinValue(pin) != newPinAgainValue(again)) {
        setNewPinProblem(problem, "The two PINs are not the same.")
        return
    }
    // Success clears any old problem with null; if onPin throws, its error text is shown instead.
    setNewPinProblem(problem, runCatching { onPin(newPinValue(pin)) }
        .exceptionOrNull()
        ?.let { errorText(it) }
    )
}

@Composable
private fun RowScope.signInButtonLabel(waiting: MutableState<Boolean>): Unit = Text(
    text = if (isSignInWaiting(waiting)) {
        "Signing in…"
    } else {
        "Sign in"
    }
)

@Composable
private fun linkPhoneSecret(secret: String): Unit = Text(
    text = secret.chunked(4).joinToString(" "),
    fontFamily = FontFamily.Monospace
)

@Composable
private fun recoveryCodesList(codes: List<String>): Unit {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        // Two codes per row
        content = { codes.chunked(2).forEach { row -> Text(
            text = row.joinToString(separator = "      "),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.titleMedium
        ) } }
    )
}

private fun lockScreenSetPin(onUnlocked: () -> Unit, p: String): Unit {
    Security.login.setPin(p)
    onUnlocked()
}

private fun ColumnScope.linkPhoneConfirm(
    onLinked: () -> Unit,
    secret: String,
    relink: Boolean,
    code: MutableState<String>,
    problem: MutableState<String?>,
): Unit {
    val ok = runCatching { Security.confirmSecret(secret, linkPhoneCodeValue(code), relink) }
    // A thrown error is shown as its own text and ends here, so it is never reported as a wrong
    // code.
    if (ok.isFailure) { setLinkPhoneProblem(problem, errorText(ok.exceptionOrNull()!!)); return }
    // False means the code did not match, which is not an error, so it gets the clock hint
    // instead.
    if (ok.getOrThrow()) onLinked()
    else setLinkPhoneProblem(
        problem,
        "That code does not match. Type the 6 digits the authenticator app shows right now (they " +
            "change every 30 seconds). This PC's clock reads ${deviceClock()}; the app allows up to " +
            "2 hours of difference from the phone, so if the phone shows a time further away than " +
            "that, set this PC's date, time and time zone first.",
    )
}

private fun newPinAgainInput(
    again: MutableState<String>,
    problem: MutableState<String?>,
    input: String,
): Unit {
    val digits = input.filter { it.isDigit() }
    setNewPinAgainValue(again, digits.take(12))
    setNewPinProblem(problem, null)
}

private fun newPinInput(
    pin: MutableState<String>,
    problem: MutableState<String?>,
    input: String,
): Unit {
    val digits = input.filter { it.isDigit() }
    setNewPinValue(pin, digits.take(12))
    setNewPinProblem(problem, null)
}

private fun linkPhoneCodeInput(
    code: MutableState<String>,
    problem: MutableState<String?>,
    input: String,
): Unit {
    val digits = input.filter { it.isDigit() }
    // Non-digits are dropped and at most 6 digits are kept, e.g. "12 34-567" becomes "123456".
    setLinkPhoneCodeValue(code, digits.take(6))
    setLinkPhoneProblem(problem, null)
}

private fun recoveryCodesSaved(
    saved: MutableState<Boolean>,
    checked: Boolean,
): Unit {
    setRecoveryCodesSaved(saved, checked)
}

private fun lockScreenCodeInput(
    code: MutableState<String>,
    problem: MutableState<String?>,
    input: String,
): Unit {
    // This input is not filtered to digits; any character is kept, up to 11.
    setLockScreenCode(code, input.take(11))
    setLockScreenProblem(problem, null)
}

private fun lockScreenResetRequested(
    scope: CoroutineScope,
    asking: MutableState<Boolean>,
    resetNote: MutableState<String?>,
    onReset: () -> Unit,
): Unit {
    // Asking is set before the launch, so the busy state shows before the flow runs.
    setLockScreenAsking(asking, true)
    setLockScreenResetNote(resetNote, null)
    scope.launch { lockScreenResetFlow(asking, onReset, resetNote) }
}
