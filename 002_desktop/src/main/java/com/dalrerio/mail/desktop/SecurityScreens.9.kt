package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A static local recomposes everything below it when its provided value changes. Without a
 * provider higher up, screens read the AdminGate built by this default.
 */
private val LocalAdmin = staticCompositionLocalOf { AdminGate() }

@Composable
fun SecuritySettingsScreen() {
    val admin = LocalAdmin.current
    var hello by remember { mutableStateOf(Security.helloOn) }
    var helloAvailable by remember { mutableStateOf<Boolean?>(null) }
    var current by remember { mutableStateOf("") }
    var changing by remember { mutableStateOf(false) }
    var relinking by remember { mutableStateOf(false) }
    var codes by remember { mutableStateOf(emptyList<String>()) }
    var message by remember { mutableStateOf<String?>(null) }
    var adminUntil by remember { mutableStateOf(Security.login.adminOpenUntil) }

    LaunchedEffect(Unit) {
        // The check runs off the main thread. Until it answers, the value stays null and
        // "Checking" is shown.
        helloAvailable = withContext(Dispatchers.IO) { Security.helloAvailable() }
    }
    // While admin changes are open, refresh the closing time every 5 seconds.
    LaunchedEffect(adminUntil) {
        // The effect restarts with a fresh 5 s delay each time adminUntil changes. Once the stored
        // time reads null the loop ends, and polling stays off until adminUntil is set again.
        while (adminUntil != null) {
            delay(5000L)
            adminUntil = Security.login.adminOpenUntil
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Security")
        Text(
            "Eagle Mail opens with your PIN, locks after 10 minutes without use, and asks for an authenticator code before any admin change.",
            style = MaterialTheme.typography.bodySmall,
        )
        message?.let {
            CueOn(it)
            Text(it, Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.primary)
        }

        Spacer(Modifier.height(10.dp))
        Text("Admin changes", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                adminUntil?.let { "Open until " + SimpleDateFormat("HH:mm").format(Date(it)) + "." }
                    ?: "Closed. The next admin change asks for a code.",
                Modifier.weight(1f),
            )
            if (adminUntil != null) {
                OutlinedButton(onClick = {
                    Security.login.closeAdmin()
                    adminUntil = null
                }) { Text("Close now") }
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Windows Hello", style = MaterialTheme.typography.titleMedium)
        when (helloAvailable) {
            null -> Text("Checking this PC\u2026", style = MaterialTheme.typography.bodySmall)
            false -> Text(
                "Windows Hello is not set up on this PC (Windows Settings \u203a Accounts \u203a Sign-in options). The PIN works as usual.",
                style = MaterialTheme.typography.bodySmall,
            )
            true -> Row(verticalAlignment = Alignment.CenterVertically) {
                // hello and Security.helloOn change only inside the block given to runFresh, so
                // the box keeps its old state unless that block runs.
                Checkbox(hello, onCheckedChange = { on ->
                    admin.runFresh("Changing Windows Hello") {
                        Security.helloOn = on
                        hello = on
                    }
                })
                Text("Unlock with face, fingerprint or the Windows PIN (your Eagle Mail PIN still works)")
            }
        }

        Spacer(Modifier.height(10.dp))
        ProtectionReportCard()
        HeldPaymentsCard()
        PaymentReleaseSettings()

        Spacer(Modifier.height(10.dp))
        Text("Company security desk", style = MaterialTheme.typography.titleMedium)
        // The field starts from the saved value once. Later changes to MailPrefs do not refill it
        // while it stays composed.
        var desk by remember { mutableStateOf(MailPrefs.state.securityAddress) }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                desk,
                onValueChange = { desk = it },
                modifier = Modifier.weight(1f),
                label = { Text("Security desk e-mail") },
                singleLine = true,
            )
            OutlinedButton(
                onClick = { MailPrefs.update { it.copy(securityAddress = desk.trim()) } },
                enabled = desk.trim() != MailPrefs.state.securityAddress && (desk.isBlank() || '@' in desk),
            ) { Text("Save") }
        }

        if (Security.login.passwordMode) {
            // If reading the profile throws, the text falls back to "admin".
            val boss = runCatching { AppData.profile.mainAdmin }.getOrDefault("admin")
            Spacer(Modifier.height(10.dp))
            Text("Sign-in", style = MaterialTheme.typography.titleMedium)
            Text(
                "Eagle Mail opens with the password your $boss set for ${Security.login.state.netLoginId}. " +
                    "To change it, ask the $boss: the new one works here the first time you type it while this PC reaches the $boss's PC." +
                    if (Security.login.adminByMasterOnly) {
                        " The $boss makes admin changes for this PC."
                    } else {
                        " Admin changes ask for the same password."
                    },
                style = MaterialTheme.typography.bodySmall,
            )
            // This ends the Column early, so in password mode the PIN, authenticator and recovery
            // sections below are never shown.
            return@Column
        }

        Spacer(Modifier.height(10.dp))
        Text("PIN", style = MaterialTheme.typography.titleMedium)
        AnimatedContent(changing) { open ->
            if (open) {
                Column(
                    Modifier.padding(top = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedTextField(
                        current,
                        onValueChange = {
                            current = it
                            message = null
                        },
                        label = { Text("Current PIN") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth(),
                    )
                    TextButton(onClick = {
                        message = if (Security.login.confirmCurrent(current)) {
                            current = ""
                            changing = false
                            "Open for a while. Your new PIN is next."
                        } else {
                            "That is not the right PIN."
                        }
                    }) {
                        Text("Unlock change")
                    }
                }
            } else {
                OutlinedButton(onClick = { changing = true }) { Text("Change PIN") }
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Authenticator app", style = MaterialTheme.typography.titleMedium)
        Text(
            "Deleted the Eagle Mail entry from your authenticator app, or got a new phone? Link it again here. If the old entry is gone, unlock with one of your recovery codes when asked for the code. The old entry stops working.",
            style = MaterialTheme.typography.bodySmall,
        )
        AnimatedContent(relinking) { open ->
            if (open) {
                Column(
                    Modifier.padding(top = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextButton(onClick = {
                        admin.runFresh("Linking the authenticator app") {
                            relinking = false
                            message = "Linked. Your authenticator app works again."
                        }
                    }) {
                        Text("Confirm")
                    }
                    TextButton(onClick = { relinking = false }) { Text("Cancel") }
                }
            } else {
                OutlinedButton(
                    onClick = {
                        message = null
                        relinking = true
                    },
                ) {
                    Text("Link again")
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Recovery codes", style = MaterialTheme.typography.titleMedium)
        Text("${Security.login.recoveryLeft} of 10 unused.", style = MaterialTheme.typography.bodySmall)
        // The warning starts below 3 codes. At 0 it uses its own wording.
        if (Security.login.recoveryLeft < 3) {
            Text(
                if (Security.login.recoveryLeft == 0) {
                    "No recovery codes left. Make new ones now, or a lost phone and PIN can lock you out."
                } else {
                    "Only ${Security.login.recoveryLeft} left. Make new ones soon, or a lost phone and PIN can lock you out."
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        OutlinedButton(onClick = {
            admin.runFresh("Making new recovery codes") {
                codes = Security.login.renewRecovery()
            }
        }) { Text("Make new codes") }
        AnimatedVisibility(codes.isNotEmpty()) {
            Card(Modifier.padding(top = 6.dp).fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    Text("Save these now. Each works once, and they are the way back in if the phone and the PIN are both gone.", style = MaterialTheme.typography.bodyMedium)
                    // Codes are spaced three apart for display. The copy below puts one per line.
                    Text(codes.joinToString("   "), style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = {
                            val joined = codes.joinToString("\n")
                            if (!Platform.copyToClipboard(joined)) {
                                message = "No clipboard here. Write them down instead."
                            }
                        }) { Text("Copy") }
                        TextButton(onClick = { codes = emptyList() }) { Text("Done with it") }
                    }
                }
            }
        }
    }
}
