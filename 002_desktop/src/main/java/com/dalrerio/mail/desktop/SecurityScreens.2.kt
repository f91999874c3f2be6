package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.PairingInvite

@Composable
private fun NetworkSignIn(
    invite: PairingInvite,
    onSignedIn: () -> Unit,
    onOwn: (problem: String?) -> Unit
) {
    // Falls back to "admin" if reading the profile throws. It is only used in the wording below.
    val boss = runCatching { AppData.profile.mainAdmin }.getOrDefault("admin")

    var password by remember { mutableStateOf("") }
    var waiting by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val welcomed by Net.welcomed.collectAsState()
    val refusedReason by Net.needsPassword.collectAsState()
    val status by Net.status.collectAsState()
    // Snapshot taken once, on first composition. Only a change from this value counts as our
    // welcome, so a welcome already present when the screen opens never signs in.
    val welcomedAtStart = remember { welcomed }

    // The admin's PC welcomed us in: go on with the password, or with our
    // own PIN and authenticator app if the login is set up that way.
    LaunchedEffect(welcomed) {
        // Acts only while our own sign-in request is pending.
        if (waiting && welcomed != welcomedAtStart) {
            waiting = false
            if (Security.login.passwordMode) {
                onSignedIn()
            } else {
                onOwn(
                    "The $boss set your login ID to your own PIN and " +
                        "authenticator app. Set them up now."
                )
            }
        }
    }

    // It was refused, or it could not get through.
    LaunchedEffect(refusedReason, status) {
        // A refusal or status that changes while no request is pending is not shown.
        if (!waiting) return@LaunchedEffect
        // A refusal reason wins over status. Only statuses starting with "NET-" end the wait; any
        // other status leaves the spinner running.
        val reason = refusedReason ?: status.takeIf { it.startsWith("NET-") }
        if (reason != null) {
            waiting = false
            problem = reason
        }
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Sign in as ${invite.loginId.ifBlank { "your login ID" }}",
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            "Type the password the $boss gave you for your login ID. You " +
                "open Eagle Mail with it from now on; no PIN or " +
                "authenticator app is needed on this PC. This PC must " +
                "reach the $boss's PC at ${invite.host} once now.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            password,
            { password = it; problem = null },
            Modifier.width(360.dp),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        problem?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clears any earlier error before submitting. The result arrives later through the two
            // effects above.
            Button(
                onClick = {
                    problem = null
                    waiting = true
                    submitLogon(invite, LoginKey.Password, Auth.UserPassword(password))
                },
                enabled = password.isNotEmpty() && !waiting
            ) {
                if (waiting) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text("Sign in")
            }
            // Disabled while waiting, so the screen cannot be left with a request still pending.
            TextButton(onClick = { onOwn(null) }, enabled = !waiting) {
                Text("Need my own PIN and authenticator?")
            }
        }
    }
}
