/*
 * Shows a lock screen that keeps the app closed until a six-digit code or a server check succeeds,
 * then calls onUnlocked. A typed code is checked locally through Security.login first. In member
 * mode, some local failures fall back to unlockRemote on the IO dispatcher. After three failed
 * attempts, a password field offers that server check directly. Four state values (typed code,
 * error text, lockout wait and a checking flag) decide which controls appear and whether input is
 * enabled.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.errors.EagleError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LockScreen(onUnlocked: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf("") }
    // Milliseconds left in the lockout from Security.login; zero means input is allowed, and the
    // field and Unlock button stay disabled while it is above zero.
    var wait by remember { mutableStateOf(Security.login.waitMs()) }
    var checking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Clear the wait once the current pause has run out.
    val pause = runCatching { Security.login.waitMs() }.getOrDefault(0L)
    // The pause is read again on each recomposition and keys the effect, so a new lockout length
    // restarts the timer; if waitMs throws, the pause counts as zero and no timer runs.
    if (pause > 0L) LaunchedEffect(pause) { delay(pause); wait = 0L }

    fun unlockByPassword() {
        // The code is copied before the attempt so the later remote check and the session password
        // use the digits that were actually submitted, even if the field changes meanwhile.
        val typed = pin; runCatching { Security.login.unlock(typed) }.onSuccess {
            Security.sessionPassword = typed; onUnlocked()
        }.onFailure { e -> wait = Security.login.waitMs()
            // Only these two error codes in member mode go to the server; any other failure shows
            // its message at once and clears the field.
            if (e is EagleError && (e.code.code == "SEC-001" || e.code.code == "SEC-005") && Net.mode == Net.Mode.MEMBER) {
                // In member mode, check the code with the team before showing the error.
                checking = true
                // The remote check runs off the main thread; checking stays true until it returns,
                // which disables both inputs and shows the spinner.
                scope.launch { val r = withContext(Dispatchers.IO) { unlockRemote(typed) }
                    checking = false; if (r.isSuccess) onUnlocked()
                    else r.onFailure { problem = errorText(e) + " " + errorText(it); pin = "" } }
            } else { problem = errorText(e); pin = "" } }
    }

        EagleCard {
            Text("Eagle Access is locked", style = MaterialTheme.typography.titleMedium)
            // The first-time hint only appears on an empty field with fewer than three attempts
            // and no check running.
            if (pin.isEmpty() && Security.login.attempts() < 3 && !checking)
                Text("First time on this computer? Type the six-digit code from your phone. That seals this computer to you."
                    + if (Net.mode == Net.Mode.MEMBER) " It also signs you back in to your team's mail." else "",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Non-digits are dropped and input is cut to six characters, so pasting "12a34567"
            // leaves "123456"; editing also clears the shown error.
            OutlinedTextField(pin, { pin = it.filter { c -> c.isDigit() }.take(6); problem = "" },
                label = { Text("Your six-digit login code") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(), enabled = wait == 0L && !checking)
            if (Security.login.attempts() >= 3 && !checking) {
                // This state lives inside the branch, so the typed password is forgotten whenever
                // the branch leaves composition, for example while a check is running.
                var password by remember { mutableStateOf("") }
                Text("Three wrong tries. If you forgot how to type it: enter your Eagle login (email and password) to unlock by checking the server.", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(password, { password = it; problem = "" }, label = { Text("Your Eagle email password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                // A blank password is rejected locally without starting a server check.
                Button(onClick = {
                    val p = password; if (p.isBlank()) { problem = "Enter your Eagle email password."; return@Button }
                    checking = true
                    scope.launch { val r = withContext(Dispatchers.IO) { unlockRemote(p) }
                        checking = false; if (r.isSuccess) onUnlocked() else r.onFailure { problem = errorText(it); pin = "" } }
                }, modifier = Modifier.fillMaxWidth()) { Text("Unlock by checking the server") }
            }
            if (checking) Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(modifier = Modifier.size(20.dp)); Spacer(Modifier.width(10.dp)); Text("Checking with your team…") }
            // Milliseconds are rounded up to whole seconds: 1500 shows 2 and 1000 shows 1.
            if (wait > 0L) Text("Too many tries. Wait ${(wait + 999) / 1000} seconds and try again.", color = MaterialTheme.colorScheme.error)
            if (problem.isNotEmpty()) Text(problem, color = MaterialTheme.colorScheme.error)
            EagleButton("Unlock", { unlockByPassword() },
                modifier = Modifier.fillMaxWidth(), loading = checking, enabled = wait == 0L && !checking)
        }
}
