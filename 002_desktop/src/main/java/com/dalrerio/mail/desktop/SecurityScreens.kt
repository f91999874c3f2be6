/*
 * Builds the desktop Compose screens that guard the app. These are first-run setup (network
 * password or PIN, authenticator link, recovery codes), the lock screen (PIN, password, recovery
 * code, Windows Hello, auditor sign-in) and the security settings page. Screen state lives in
 * remembered MutableState objects that the composables pass down to small top-level handlers,
 * which read and write it through one-line accessors near the end of the file. The checks
 * themselves are delegated to Security, Security.login and Net. A thrown error becomes the shown
 * message through errorText, and a failed unlock also re-reads the lockout wait. When the
 * AdminGate from AdminHost holds a pending (label, action) pair, a code dialog is drawn over the
 * content before that action runs.
 */
package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.records.Auditors
import com.dalrerio.mail.core.security.Totp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.NoSuchFileException
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders text as a QR code bitmap size by size pixels for Compose. LinkPhone uses it for the
 * authenticator URI with the default 240 px and draws it at 200 dp, so Compose scales the image.
 */
fun qrImage(text: String, size: Int = 240): ImageBitmap {
    // ZXing returns a bit matrix whose set bits are the dark modules, scaled to the requested
    // width and height.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    // Every pixel is written one at a time: at 240 px that is 57,600 setRGB calls, which is why
    // LinkPhone remembers the result instead of calling this on each recomposition.
    for (x in 0 until size) for (y in 0 until size) {
        // Set bits become black and clear bits white, in an RGB image with no alpha channel.
        img.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    }
    return img.toComposeImageBitmap()
}

/**
 * Turns any thrown error into one line for the UI. An EagleError shows its code and message: code
 * SEC-001 with message M gives "SEC-001: M". Any other error shows its own message, or a fixed
 * fallback sentence when that message is null.
 */
fun errorText(e: Throwable): String = when (e) {
    is EagleError -> "${e.code.code}: ${e.code.message}"
    else -> e.message ?: "That did not work."
}

/**
 * Sign-in step for a PC that holds a pairing invite. The user types the password set by the main
 * admin, and NetworkSignInSubmit calls Net.join. Apart from an immediate exception, the result
 * arrives through Net's state flows, which the two effects below watch. A welcome leads to
 * onSignedIn when the login is in password mode, and otherwise to onOwn with a note. onOwn(null)
 * is also used when the user chooses their own PIN instead.
 */
@Composable
private fun NetworkSignIn(
    invite: PairingInvite,
    onSignedIn: () -> Unit,
    onOwn: (problem: String?) -> Unit
) {
    // The main admin's name is only used in the wording; if reading the profile throws, the plain
    // word "admin" is used instead.
    val boss = runCatching { AppData.profile.mainAdmin }.getOrDefault("admin")

    // Each state is created as an object and then also delegated, so the lifted handlers can be
    // given the MutableState itself while this body reads plain values.
    val passwordState = remember { mutableStateOf("") }
    val waitingState = remember { mutableStateOf(false) }
    val problemState = remember { mutableStateOf<String?>(null) }
    var password by passwordState
    var waiting by waitingState
    var problem by problemState
    val welcomed by Net.welcomed.collectAsState()
    val refusedReason by Net.needsPassword.collectAsState()
    val status by Net.status.collectAsState()
    // Captures the welcome value seen when this screen first composed. Comparing against it below
    // keeps a welcome that was already there from counting as the answer to this attempt.
    val welcomedAtStart = remember { welcomed }

    // The admin's PC welcomed us in: go on with the password, or with our
    // own PIN and authenticator app if the login is set up that way.
    LaunchedEffect(welcomed) {
        // Acts only while a submit is in flight, so a change in the welcome flow with no pending
        // sign-in is ignored.
        if (waiting && welcomed != welcomedAtStart) {
            waiting = false
            // passwordMode is read after the welcome arrives, so the login setting at that moment
            // decides which route is taken.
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
        // Without this guard, a refusal or a NET- status that was already present when the screen
        // appeared would be shown as a problem before any attempt.
        if (!waiting) return@LaunchedEffect
        // A refusal reason wins. Otherwise only a status beginning with "NET-" counts as a
        // failure, and any other status leaves the wait running. For example, a null refusal with
        // a status starting "NET-" shows that status as the problem and stops the spinner.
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
        // Positional arguments: the value, then the change handler (caps the length and clears the
        // problem), then the modifier.
        OutlinedTextField(
            password,
            { NetworkSignInPasswordChanged(passwordState, problemState, it) },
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
            // Disabled while the field is empty or a join is waiting, so this button cannot start
            // a second join before the first one settles.
            Button(
                onClick = { NetworkSignInSubmit(problemState, waitingState, invite, passwordState) },
                enabled = password.isNotEmpty() && !waiting
            ) {
                // While waiting, the button shows a small spinner. The label branch is only
                // reached when waiting is false, so in practice it reads "Sign in".
                if (waiting) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else signInButtonLabel(waitingState)
            }
            // Choosing the own-PIN route passes null, so no note appears under the setup title.
            TextButton(onClick = { onOwn(null) }, enabled = !waiting) {
                Text("Need my own PIN and authenticator?")
            }
        }
    }
}

/**
 * Two masked fields for a new PIN and its repeat. Each field is kept to at most 12 digits, and
 * newPinSubmit checks length and match before handing the PIN to onPin. An exception thrown by
 * onPin is shown under the fields, so callers refuse a PIN by throwing. Used by first-run setup,
 * the recovered-PIN page and the PIN change card.
 */
@Composable
private fun NewPin(
    intro: String,
    onPin: (String) -> Unit,
) {
    val pin = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val first = remember { FocusRequester() }
    // Focuses the first field when the composable enters. runCatching absorbs an exception from
    // requestFocus, for example when the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(intro)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = pin.value,
            onValueChange = { newPinInput(pin, problem, it) },
            modifier = Modifier.fillMaxWidth().focusRequester(first),
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = again.value,
            onValueChange = { newPinAgainInput(again, problem, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("PIN again") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        problem.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(12.dp))
        // The button is never disabled; all checks run on click, so a short or mismatched PIN
        // produces a message rather than a dead button.
        Button(onClick = { newPinSubmit(pin, problem, first, again, onPin) }) {
            Text("Set PIN")
        }
    }
}

/** What the device clock currently reads, both local and UTC. */
fun deviceClock(): String {
    val now = ZonedDateTime.now()
    val f = DateTimeFormatter.ofPattern("HH:mm")
    // Example: at 14:05 in Europe/Berlin during summer time this returns "14:05 (Europe/Berlin),
    // 12:05 UTC". Only hours and minutes are shown, for comparing against the phone's clock.
    return "${now.format(f)} (${now.zone.id}), ${now.withZoneSameInstant(ZoneOffset.UTC).format(f)} UTC"
}

// Links an authenticator app: shows the QR code and secret key, then checks an entered code.
@Composable
private fun LinkPhone(relink: Boolean = false, onLinked: () -> Unit) {
    // remember keeps one secret for as long as LinkPhone stays in composition, so the QR code, the
    // typed key and the confirmation all use the same one. Leaving and entering again creates a
    // new secret.
    val secret = remember { Security.newSecret() }
    // The URI that Totp.uri builds from the secret and the account name is what the QR code
    // carries.
    val uri = remember { Totp.uri(secret, Security.accountName) }
    // Built once per secret rather than on every recomposition, since qrImage writes each pixel
    // separately.
    val qr = remember { qrImage(uri) }
    val codeState = remember { mutableStateOf("") }
    val problemState = remember { mutableStateOf<String?>(null) }
    val code by codeState
    val problem by problemState
    Column {
        Text(
            "Open an authenticator app on your phone (Microsoft Authenticator, Google " +
                "Authenticator or another), add an account and scan this code. It works " +
                "without internet."
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                bitmap = qr,
                contentDescription = "QR code for the authenticator app",
                modifier = Modifier.size(200.dp)
            )
            Spacer(Modifier.width(16.dp))
            Column {
                Text("Can't scan? Type this key:", style = MaterialTheme.typography.labelMedium)
                // Inside SelectionContainer the grouped key can be selected and copied.
                SelectionContainer { linkPhoneSecret(secret) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Input goes through linkPhoneCodeInput, which keeps at most 6 digits and clears the last
        // problem.
        OutlinedTextField(
            code,
            onValueChange = { linkPhoneCodeInput(codeState, problemState, it) },
            label = { Text("Code from the app") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(12.dp))
        // When relinking, the old authenticator stops working once the new one is confirmed.
        Button(onClick = { linkPhoneConfirm(onLinked, secret, relink, codeState, problemState) }) { Text("Link") }
    }
}

/**
 * Shows freshly made recovery codes with a save-to-file action and a confirmation checkbox, and
 * Done is enabled only once the box is ticked. An empty list shows just a note and leaves Done
 * enabled, so a flow with no codes to hand over can still finish.
 */
@Composable
private fun RecoveryCodes(codes: List<String>, onDone: () -> Unit) {
    val savedState = remember { mutableStateOf(false) }
    val saved by savedState
    Column {
        if (codes.isEmpty()) {
            Text("Your recovery codes were made earlier.")
        } else {
        Text("Recovery codes: each one works once if you lose your phone. Print them or save them somewhere safe, away from this PC.")
        Spacer(Modifier.height(8.dp))
        SelectionContainer {
            Text(
                codes.joinToString("\n"),
                modifier = Modifier.border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(6.dp))
                    .padding(10.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        // remember(codes) keeps one click handler per list and rebuilds it when a new list
        // arrives, so the file holds the codes currently on screen.
        val save = remember(codes) {
            {
                // A native AWT save dialog with no owner frame. It is modal, so setting isVisible
                // blocks this click handler until the user closes the dialog.
                val dlg = java.awt.FileDialog(null as java.awt.Frame?, "Save the recovery codes", java.awt.FileDialog.SAVE)
                dlg.file = "EagleMail-recovery-codes.txt"
                dlg.isVisible = true
                // file is null when the dialog was cancelled, and then nothing is written.
                val f = dlg.file
                if (f != null) {
                    runCatching {
                        // The header and the codes are joined with CRLF line ends. A write error
                        // is caught and shown in a Swing message box instead of escaping the
                        // click.
                        java.io.File(dlg.directory, f).writeText(
                            "Eagle Mail recovery codes for ${Security.accountName}\r\nEach code works once.\r\n\r\n" +
                                codes.joinToString("\r\n"),
                        )
                    }.onFailure { javax.swing.JOptionPane.showMessageDialog(null, errorText(it)) }
                }
            }
        }
        OutlinedButton(onClick = save) { Text("Save to file") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = saved, onCheckedChange = { recoveryCodesSaved(savedState, it) })
            Text("I have printed or saved these codes")
        }
        }
        Spacer(Modifier.height(12.dp))
        // Done stays disabled until the user confirms the codes were kept, unless there are none to show.
        Button(onClick = onDone, enabled = saved || codes.isEmpty()) { Text("Done") }
    }
}

/** Fill the window and keep the card clear of the on-screen keyboard while it's open. */
private fun Modifier.screen() = fillMaxSize().imePadding()

// Every screen has the same shape: the content sized into a centered column.
// The card scrolls if it ever can't fit (small window, on-screen keyboard) so
// nothing can hang unreachable below the bottom edge.
@Composable
private fun Centered(content: @Composable () -> Unit) {
    // The box fills the window minus the on-screen keyboard and centres a column of at most 380
    // dp.
    Box(
        modifier = Modifier.screen().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. widthIn comes first and caps the width. padding comes after
        // verticalScroll, which puts the 28 dp and 24 dp insets inside the scrolling area, so they
        // scroll with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}
/**
 * Lock screen entry point. It holds every page's state, so switching between the PIN, recovery,
 * new-PIN and auditor pages keeps typed values and the countdown. onUnlocked is called after a
 * PIN, a password, a recovery code plus a new PIN, or Windows Hello succeeds. onReset is passed to
 * the reset panel, and onAuditor enables the auditor entry.
 */
@Composable
fun LockScreen(
    onUnlocked: () -> Unit,
    onAuditor: ((Auditors.Auditor) -> Unit)? = null,
    onReset: () -> Unit = {},
) {
    val auditorMode = remember { mutableStateOf(false) }
    val lost = remember { mutableStateOf(false) }
    val resetNote = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    // Lockout countdown in milliseconds; refreshed once a second while it runs.
    val waitState = remember { mutableStateOf(Security.login.waitMs()) }
    var wait by waitState
    val forgotState = remember { mutableStateOf(false) }
    val forgot by forgotState
    val recovered = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val field = remember { FocusRequester() }
    // Ticks the lockout: while wait is positive, it sleeps a second and re-reads
    // Security.login.waitMs(). A new value restarts this keyed effect, so the countdown repeats
    // until the wait reads 0.
    LaunchedEffect(wait) {
        if (wait > 0) { delay(1000); wait = Security.login.waitMs() }
    }
    // Give the field focus whenever `forgot` changes.
    LaunchedEffect(forgot) {
        // Also runs on entry. The recovery-code box and both the PIN and password boxes carry
        // `field`, so focus follows the visible page.
        runCatching { field.requestFocus() }
    }
    // Ask Hello once on entry when it is on, the login isn't in password mode
    // and there is no standing lockout.
    val helloBusy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read on each recomposition and passed down; it selects the password page instead of the PIN
    // page.
    val byPassword = Security.login.passwordMode
    // Keyed on Unit, so this runs once when the lock screen enters composition and not again after
    // a failed try.
    LaunchedEffect(Unit) {
        if (Security.helloOn && !byPassword && Security.login.waitMs() == 0L) {
            // The screen's scope is passed, not this effect's, so the Hello request is not tied to
            // this effect.
            lockScreenHello(scope, helloBusy, onUnlocked, problem)
        }
    }
    // True while the admin's PC is being asked about a changed password; unlockByPassword sets it
    // and clears it again.
    val checking = remember { mutableStateOf(false) }
    Centered { LockScreenContent(onAuditor, auditorMode, forgotState, recovered, onUnlocked, byPassword, field, code, problem, waitState, lost, resetNote, onReset, scope, asking, pin, checking, helloBusy) }
}

// Provides the admin gate local and the host composable that supplies a gate to its content.

val LocalAdmin = staticCompositionLocalOf { AdminGate() }

/**
 * Gives everything below it a single AdminGate through LocalAdmin. Through adminHostContent, it
 * draws the admin-code dialog whenever that gate holds a pending request.
 */
@Composable
fun AdminHost(content: @Composable () -> Unit) {
    // The gate is remembered, so a request made by a screen below survives recomposition of the
    // host.
    val gate = remember { AdminGate() }
    CompositionLocalProvider(LocalAdmin provides gate) { adminHostContent(content, gate) }
}

@Composable
fun SecuritySettingsScreen() {
    // The gate from the nearest AdminHost; admin.run and admin.runFresh below route admin changes
    // through it.
    val admin = LocalAdmin.current
    val helloState = remember { mutableStateOf(Security.helloOn) }
    val hello by helloState
    // null means the probe has not finished yet, which shows the "Checking this PC…" line.
    var helloAvailable by remember { mutableStateOf<Boolean?>(null) }
    val current = remember { mutableStateOf("") }
    val changing = remember { mutableStateOf(false) }
    val relinking = remember { mutableStateOf(false) }
    val codesState = remember { mutableStateOf(emptyList<String>()) }
    var codes by codesState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // Time in milliseconds at which admin changes close, or null when they are closed. It is read
    // once here and refreshed by the effect below.
    var adminUntil by remember { mutableStateOf(Security.login.adminOpenUntil) }

    LaunchedEffect(Unit) {
        // The Hello probe runs on the IO dispatcher so the screen is not held up; the result is
        // then assigned back on the composition's context.
        helloAvailable = withContext(Dispatchers.IO) { isHelloAvailable() }
    }
    // While admin changes are open, refresh the closing time every 5 seconds.
    LaunchedEffect(adminUntil) {
        // The loop ends when a re-read returns null. Any other new value restarts the keyed
        // effect, and "Close now" sets null directly to stop it at once.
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
            // Formatted as HH:mm in the JVM default zone. For example, admin opened at 09:50 for
            // 15 minutes reads "Open until 10:05.".
            Text(
                adminUntil?.let { "Open until " + SimpleDateFormat("HH:mm").format(Date(it)) + "." }
                    ?: "Closed. The next admin change asks for a code.",
                Modifier.weight(1f),
            )
            if (adminUntil != null) {
                // closeAdmin ends the window in the login. adminUntil is set to null here right
                // away instead of waiting up to 5 s for the refresh.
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
                // The click does not move the checkbox by itself. It changes only when the action
                // that toggleHello hands to the admin gate runs.
                Checkbox(hello, onCheckedChange = { on -> toggleHello(admin, helloState, on) })
                Text("Unlock with face, fingerprint or the Windows PIN (your Eagle Mail PIN still works)")
            }
        }

        Spacer(Modifier.height(10.dp))
        ProtectionReportCard()
        HeldPaymentsCard()
        PaymentReleaseSettings()

        Spacer(Modifier.height(10.dp))
        Text("Company security desk", style = MaterialTheme.typography.titleMedium)
        // Starts from the saved address and is remembered once each time this screen enters
        // composition.
        val deskField = remember { mutableStateOf(MailPrefs.state.securityAddress) }
        val desk by deskField
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                desk,
                onValueChange = { onDeskChanged(deskField, it) },
                modifier = Modifier.weight(1f),
                label = { Text("Security desk e-mail") },
                singleLine = true,
            )
            OutlinedButton(
                onClick = { MailPrefs.update { deskState(deskField, it) } },
                enabled = desk.trim() != MailPrefs.state.securityAddress && (desk.isBlank() || '@' in desk),
            ) { Text("Save") }
        }

        // A login in password mode has no PIN, authenticator or recovery codes to manage here, so
        // this branch only explains the password.
        if (Security.login.passwordMode) {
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
            // Returns from the Column lambda, so the PIN, authenticator and recovery-code sections
            // below are not drawn in password mode.
            return@Column
        }

        Spacer(Modifier.height(10.dp))
        Text("PIN", style = MaterialTheme.typography.titleMedium)
        PinChangeCard(current, changing, messageState)

        Spacer(Modifier.height(10.dp))
        Text("Authenticator app", style = MaterialTheme.typography.titleMedium)
        Text(
            "Deleted the Eagle Mail entry from your authenticator app, or got a new phone? Link it again here. If the old entry is gone, unlock with one of your recovery codes when asked for the code. The old entry stops working.",
            style = MaterialTheme.typography.bodySmall,
        )
        RelinkSection(admin, messageState, relinking)

        Spacer(Modifier.height(10.dp))
        Text("Recovery codes", style = MaterialTheme.typography.titleMedium)
        // The count is read from the login on each recomposition; the total of 10 is fixed in this
        // text.
        Text("${Security.login.recoveryLeft} of 10 unused.", style = MaterialTheme.typography.bodySmall)
        // Below 3 a warning appears, with one wording for none left and another for 1 or 2.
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
        // The renewal runs through admin.runFresh. The list returned by renewRecovery fills
        // codesState, which makes RecoveryCodesSection appear below.
        OutlinedButton(onClick = {
            admin.runFresh("Making new recovery codes") {
                codes = Security.login.renewRecovery()
            }
        }) { Text("Make new codes") }
        RecoveryCodesSection(codesState, messageState)
    }
}

/** The card body of [Centered]: padded, vertically scrolling column around the content. */
@Composable
private fun ColumnScope.CenteredCardContent(content: @Composable () -> Unit) =
    Column(Modifier.padding(32.dp).verticalScroll(rememberScrollState()), content = { content() })

/** First-run security: set the server sign-in password, choose the PIN, link a phone, save the recovery codes. */
@Composable
fun SecuritySetup(onDone: () -> Unit) {
    // Read on each recomposition. Whether it is present at first composition decides whether setup
    // starts with the network sign-in.
    val invite = Net.pendingInvite
    // Steps only move forward: NETWORK to PIN (or straight to onDone), PIN to PHONE, PHONE to
    // CODES, and CODES ends with onDone.
    val step = remember { mutableStateOf(if (invite == null) SecStep.PIN else SecStep.NETWORK) }
    val codes = remember { mutableStateOf(listOf<String>()) }
    // Note handed back by the network step, shown under the title.
    val ownNote = remember { mutableStateOf<String?>(null) }
    Centered {
        PageTitle("Protect Eagle Mail")
        // The network step isn't counted among the numbered steps.
        if (step.value != SecStep.NETWORK) {
            // The counter is the enum position plus one and is hidden on the network step.
            Text("Step ${step.value.ordinal + 1} of 3", style = MaterialTheme.typography.labelMedium)
        }
        ownNote.value?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(12.dp))
        AnimatedContent(step.value) { current ->
            when (current) {
                // NETWORK is the starting step only when the invite was non-null. A password-mode
                // sign-in finishes setup through onDone; otherwise the note is kept and setup
                // continues with the PIN.
                SecStep.NETWORK -> NetworkSignIn(invite!!, onDone) { note ->
                    ownNote.value = note
                    step.value = SecStep.PIN
                }
                SecStep.PIN -> NewPin("Choose a PIN of 6 to 12 digits. You type it each time you open Eagle Mail.") {
                    // setPin returns the recovery codes, which are kept for the CODES step. If
                    // setPin or unlock throws, NewPin shows the error and the step does not
                    // change.
                    codes.value = Security.login.setPin(it, true)
                    // Unlocks with the new PIN straight away, so the phone and codes steps run
                    // against an unlocked login.
                    Security.login.unlock(it)
                    step.value = SecStep.PHONE
                }
                // Links without the relink flag; once the code is confirmed, the codes from the
                // PIN step are shown.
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
    // Example: pasting 200 characters keeps the first 128.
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
    // Clears the old problem and sets waiting before the call. The button then shows a spinner at
    // once, and NetworkSignIn's effects treat the next welcome or refusal as this attempt's
    // answer.
    problem.value = null
    waiting.value = true
    // Only an exception thrown by join itself is handled here; any other outcome arrives later
    // through Net's flows.
    runCatching { Net.join(invite, password.value) }
        .onFailure {
            waiting.value = false
            problem.value = errorText(it)
        }
}

/**
 * Runs the PIN checks in order: fewer than 6 digits, then a mismatch, then onPin. "12345" fails
 * the first check and moves focus back to the PIN field. "123456" against "123465" fails the
 * second, and a matching pair reaches onPin.
 */
private fun ColumnScope.newPinSubmit(
    pin: MutableState<String>,
    problem: MutableState<String?>,
    firstFocus: FocusRequester,
    again: MutableState<String>,
    onPin: (String) -> Unit,
): Unit {
    if (newPinValue(pin).length < 6) {
        setNewPinProblem(problem, "The PIN needs at least 6 digits.")
        runCatching { firstFocus.requestFocus() }
        return
    }
    if (newPinValue(pin) != newPinAgainValue(again)) {
        setNewPinProblem(problem, "The two PINs are not the same.")
        return
    }
    // A normal return clears the problem, because exceptionOrNull is null; an exception thrown by
    // onPin becomes the message.
    setNewPinProblem(problem, runCatching { onPin(newPinValue(pin)) }
        .exceptionOrNull()
        ?.let { errorText(it) }
    )
}

/**
 * Label for the sign-in button, reading waiting through the accessor.
 */
@Composable
private fun RowScope.signInButtonLabel(waiting: MutableState<Boolean>): Unit = Text(
    text = if (isSignInWaiting(waiting)) {
        "Signing in…"
    } else {
        "Sign in"
    }
)

/**
 * Shows the secret in groups of four separated by spaces in a monospace font. For example,
 * "ABCDEFGHIJ" becomes "ABCD EFGH IJ".
 */
@Composable
private fun linkPhoneSecret(secret: String): Unit = Text(
    text = secret.chunked(4).joinToString(" "),
    fontFamily = FontFamily.Monospace
)

/**
 * Lays the codes out two per row, six spaces apart. Five codes give three rows, and the last row
 * holds one code.
 */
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

/**
 * Saves the PIN and then reports the screen unlocked. If setPin throws, the exception reaches the
 * caller and onUnlocked is not called.
 */
private fun lockScreenSetPin(onUnlocked: () -> Unit, p: String): Unit {
    Security.login.setPin(p)
    onUnlocked()
}

/**
 * Confirms the typed code against this secret. Security.confirmSecret receives the relink flag and
 * returns whether the code matched.
 */
private fun ColumnScope.linkPhoneConfirm(
    onLinked: () -> Unit,
    secret: String,
    relink: Boolean,
    code: MutableState<String>,
    problem: MutableState<String?>,
): Unit {
    val ok = runCatching { Security.confirmSecret(secret, linkPhoneCodeValue(code), relink) }
    // A thrown error is shown as it is, and nothing else happens.
    if (ok.isFailure) { setLinkPhoneProblem(problem, errorText(ok.exceptionOrNull()!!)); return }
    // getOrThrow cannot throw here because the failure case returned above. true finishes linking;
    // false explains the mismatch and shows this PC's clock so the user can compare it with the
    // phone.
    if (ok.getOrThrow()) onLinked()
    else setLinkPhoneProblem(
        problem,
        "That code does not match. Type the 6 digits the authenticator app shows right now (they " +
            "change every 30 seconds). This PC's clock reads ${deviceClock()}; the app allows up to " +
            "2 hours of difference from the phone, so if the phone shows a time further away than " +
            "that, set this PC's date, time and time zone first.",
    )
}

/**
 * Same as newPinInput, but for the repeat field.
 */
private fun newPinAgainInput(
    again: MutableState<String>,
    problem: MutableState<String?>,
    input: String,
): Unit {
    // Non-digits are dropped before the 12-digit cap; "12-34 56" becomes "123456".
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
    // Example: pasting "123 456 789" keeps "123456".
    setLinkPhoneCodeValue(code, digits.take(6))
    setLinkPhoneProblem(problem, null)
}

/**
 * Called by the checkbox; the Done button in RecoveryCodes reads this state.
 */
private fun recoveryCodesSaved(
    saved: MutableState<Boolean>,
    checked: Boolean,
): Unit {
    setRecoveryCodesSaved(saved, checked)
}

/**
 * Keeps the first 11 characters as typed, without filtering them, and clears the shown problem.
 */
private fun lockScreenCodeInput(
    code: MutableState<String>,
    problem: MutableState<String?>,
    input: String,
): Unit {
    setLockScreenCode(code, input.take(11))
    setLockScreenProblem(problem, null)
}

/**
 * Sets asking before the launch, so the reset button is disabled and reads "Asking…" at once. The
 * old note is cleared so an earlier result is not left on screen while askResetAndApply runs in
 * the given scope.
 */
private fun lockScreenResetRequested(
    scope: CoroutineScope,
    asking: MutableState<Boolean>,
    resetNote: MutableState<String?>,
    onReset: () -> Unit,
): Unit {
    setLockScreenAsking(asking, true)
    setLockScreenResetNote(resetNote, null)
    scope.launch { lockScreenResetFlow(asking, onReset, resetNote) }
}

// Reset panel shown on the lock screen: explains how to get a sign-in reset and,
// on a member PC, offers to ask the main PC for it.
@Composable
@Suppress("CognitiveComplexMethod")
private fun AnimatedVisibilityScope.resetPanel(onReset: () -> Unit, scope: CoroutineScope, asking: MutableState<Boolean>, resetNote: MutableState<String?>) {
    // Both names fall back to plain words when the profile cannot be read.
    val boss = runCatching { AppData.profile.mainAdmin }.getOrDefault("admin")
    val netName = runCatching { AppData.profile.networkName }.getOrDefault("network")
    Column(modifier = Modifier.padding(top = 8.dp)) {
        // Only a member PC gets the button; a standalone or main PC gets text only.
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
                // Disabled while a request is in flight, so this panel runs only one ask at a
                // time.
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
        // The note left by the reset request, if any, is shown in the error colour.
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

/**
 * Caps input at 128 characters and clears the shown problem.
 */
private fun onPinChanged(pin: MutableState<String>, problem: MutableState<String?>, it: String) {
    setPin(pin, it.take(128))
    setProblem(problem, null)
}

// Lock screen: the wait notices, the PIN input handler, and the row of unlock actions.

@Composable
private fun AnimatedVisibilityScope.lockScreenWaitNotice(wait: MutableState<Long>) {
    // Rounds up to whole seconds: 2001 ms shows 3 s and 2000 ms shows 2 s, so a running wait never
    // reads 0.
    Text(
        "Try again in ${(waitMs(wait) + 999) / 1000} s.",
        color = MaterialTheme.colorScheme.error
    )
}

/**
 * Shows the asking text while the admin's PC is being checked, and "Unlock" otherwise.
 */
@Composable
private fun RowScope.lockScreenUnlockLabel(boss: String, checking: MutableState<Boolean>) {
    Text(if (isChecking(checking)) "Asking the $boss's PC…" else "Unlock")
}

private fun lockScreenPinChanged(
    pin: MutableState<String>,
    problem: MutableState<String?>,
    input: String
) {
    // Keep only digits, at most 12 of them.
    setPin(pin, input.filter(Character::isDigit).take(12))
    setProblem(problem, null)
}

/**
 * Same round-up as the notice above: 999 ms shows 1 s.
 */
@Composable
private fun AnimatedVisibilityScope.lockScreenWaitNoticeAfterPin(
    wait: MutableState<Long>
) {
    Text(
        "Try again in ${(waitMs(wait) + 999) / 1000} s.",
        color = MaterialTheme.colorScheme.error
    )
}

/**
 * The lock screen's action row, drawn inside the given FlowRowScope. It holds PIN unlock, a Hello
 * button when Security.helloOn is set, Forgot PIN, and an auditor entry when onAuditor is given.
 */
@Composable
private fun ColumnScope.lockScreenActions(
    flowRow: FlowRowScope,
    onUnlocked: () -> Unit,
    scope: CoroutineScope,
    onAuditor: ((Nothing) -> Unit)?,
    wait: MutableState<Long>,
    pin: MutableState<String>,
    helloBusy: MutableState<Boolean>,
    problem: MutableState<String?>,
    forgot: MutableState<Boolean>,
    auditorMode: MutableState<Boolean>
) {
    with(flowRow) {
        // PIN unlock needs no running wait and at least 6 digits.
        val enabled = waitMs(wait) == 0L && pinText(pin).length >= 6
        Button(onClick = { unlockByPin(this@lockScreenActions, pin, onUnlocked, problem, wait) }, enabled = enabled) {
            Text("Unlock")
        }
        if (Security.helloOn) {
            // Enabled only while no Hello request runs and no lockout wait is counting.
            OutlinedButton(onClick = { lockScreenHello(scope, helloBusy, onUnlocked, problem) }, enabled = !isHelloBusy(helloBusy) && waitMs(wait) == 0L) {
                Icon(
                    Icons.Outlined.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text("Identify")
            }
        }
        TextButton(onClick = {
            setForgot(forgot, true)
            setProblem(problem, null)
        }) { Text("Forgot PIN") }
        // The auditor entry appears only when a callback was supplied.
        if (onAuditor != null) {
            TextButton(onClick = {
                setAuditorMode(auditorMode, true)
                setProblem(problem, null)
            }) {
                Text("Auditor mode")
            }
        }
    }
}

//region lock gate

// One page of the lock gate: a new PIN after recovery, the recovery-code page,
// the login password page or the PIN page.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AnimatedContentScope.LockPage(
    page: Triple<Boolean, Boolean, *>,
    onUnlocked: () -> Unit,
    byPassword: Boolean,
    field: FocusRequester,
    codeState: MutableState<String>,
    problemState: MutableState<String?>,
    forgotState: MutableState<Boolean>,
    waitState: MutableState<Long>,
    recoveredState: MutableState<Boolean>,
    lostState: MutableState<Boolean>,
    resetNoteState: MutableState<String?>,
    onReset: () -> Unit,
    scope: CoroutineScope,
    askingState: MutableState<Boolean>,
    pinState: MutableState<String>,
    checkingState: MutableState<Boolean>,
    onAuditor: ((Auditors.Auditor) -> Unit)?,
    auditorModeState: MutableState<Boolean>,
    helloBusyState: MutableState<Boolean>,
    unlockByPassword: () -> Unit,
) {
    var code by codeState
    var problem by problemState
    var forgot by forgotState
    var wait by waitState
    var recovered by recoveredState
    var lost by lostState
    var resetNote by resetNoteState
    var pin by pinState
    val checking by checkingState
    var auditorMode by auditorModeState
    var helloBusy by helloBusyState

    // The forgot and recovered flags come from the Triple built in LockScreenContent; the third
    // slot is ignored.
    val (forgotPage, recoveredPage) = page
    // The new-PIN page wins because recovered is only set from the recovery page, where forgot is
    // still true, so that page arrives as (true, true).
    if (recoveredPage) {
        // This NewPin calls setPin without a second argument and then onUnlocked; an exception
        // keeps the user on the page with the message.
        NewPin("Choose a new PIN.") { newPin ->
            Security.login.setPin(newPin)
            onUnlocked()
        }
    } else if (forgotPage) {
        Column {
            // passwordsLocked chooses the SEC-005 wording that explains why the PIN alone is not
            // enough.
            Text(
                if (Security.login.passwordsLocked)
                    "SEC-005: after 10 wrong tries the PIN alone no longer opens the app. Type the code from your authenticator app, or one of your recovery codes."
                else
                    "Type the code from your authenticator app, or one of your recovery codes."
            )
            OutlinedTextField(
                value = code,
                onValueChange = {
                    code = it
                    problem = null
                },
                modifier = Modifier.fillMaxWidth().focusRequester(field),
                label = { Text("Code") },
                singleLine = true,
            )
            problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = {
                    forgot = false
                    problem = null
                }) { Text("Back") }
                // recover throws for a wrong code. The error is then shown and the wait re-read,
                // since a failed try can start a lockout. The button stays off while a wait runs.
                Button(
                    onClick = {
                        runCatching { Security.login.recover(code) }
                            .onSuccess { recovered = true }
                            .onFailure {
                                problem = errorText(it)
                                wait = Security.login.waitMs()
                            }
                    },
                    enabled = wait == 0L,
                ) { Text("Unlock") }
                // Toggles the reset panel and clears any earlier reset note.
                TextButton(onClick = {
                    lost = !lost
                    resetNote = null
                }) { Text("Lost them too?") }
            }
            AnimatedVisibility(lost) { resetPanel(onReset, scope, askingState, resetNoteState) }
        }
    } else {
        // byPassword picks the password page; otherwise the PIN page is drawn.
        if (byPassword) {
            Column {
                // Falls back to "admin" when the profile cannot be read.
                val boss = runCatching { AppData.profile.mainAdmin }.getOrDefault("admin")
                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        pin = it
                        problem = null
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(field).onPreviewKeyEvent { event ->
                        // Enter unlocks, as the button does
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter &&
                            wait == 0L && pin.isNotEmpty() && !checking
                        ) {
                            // Uses the same conditions as the button, so Enter cannot unlock while
                            // the button is disabled; returning true consumes the key.
                            unlockByPassword()
                            true
                        } else {
                            false
                        }
                    },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                AnimatedVisibility(wait > 0L) {
                    // Shows whole seconds plus one: 4200 ms shows 5 s, and exactly 3000 ms shows 4
                    // s.
                    Text("Too many wrong tries. Try again in ${wait / 1000 + 1} s.")
                }
                Text(
                    "The password your $boss set for your login ID. Forgot it? Ask the $boss to set a new one, then type the new one here while this PC can reach the $boss's PC.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Also off while checking, so a second ask cannot start during the first.
                    Button(
                        onClick = { unlockByPassword() },
                        enabled = wait == 0L && pin.isNotEmpty() && !checking,
                    ) {
                        Text(if (checking) "Asking the $boss\u2026" else "Unlock")
                    }
                    if (onAuditor != null) {
                        TextButton(onClick = {
                            auditorMode = true
                            problem = null
                        }) { Text("Auditor") }
                    }
                }
            }
        } else {
            Column {
                // Local PIN unlock that closes over the page's delegated state. On failure it
                // shows the error and re-reads the lockout wait.
                fun unlockByPin() {
                    runCatching { Security.login.unlock(pin) }
                        .onSuccess { onUnlocked() }
                        .onFailure {
                            problem = errorText(it)
                            wait = Security.login.waitMs()
                        }
                }

                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        pin = it
                        problem = null
                    },
                    modifier = Modifier.fillMaxWidth().focusRequester(field).onPreviewKeyEvent { event ->
                        // Enter unlocks, as the button does
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter &&
                            wait == 0L && pin.isNotEmpty()
                        ) {
                            unlockByPin()
                            true
                        } else {
                            false
                        }
                    },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                AnimatedVisibility(wait > 0L) {
                    Text("Too many wrong tries. Try again in ${wait / 1000 + 1} s.")
                }
                // Shown while passwordsLocked is set, pointing the user to the recovery page.
                AnimatedVisibility(Security.login.passwordsLocked) {
                    Text("The PIN alone no longer opens the app. Use \"Forgot PIN?\" to continue.")
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { unlockByPin() },
                        enabled = wait == 0L && pin.isNotEmpty(),
                    ) { Text("Unlock") }
                    // On this page the Hello button is drawn without checking Security.helloOn; it
                    // is disabled only while a Hello request runs.
                    TextButton(
                        onClick = { lockScreenHello(scope, helloBusyState, onUnlocked, problemState) },
                        enabled = !helloBusy,
                    ) { Text("Windows Hello") }
                    TextButton(onClick = {
                        forgot = true
                        problem = null
                    }) { Text("Forgot PIN?") }
                    if (onAuditor != null) {
                        TextButton(onClick = {
                            auditorMode = true
                            problem = null
                        }) { Text("Auditor") }
                    }
                }
            }
        }
    }
}

//endregion

@Composable
private fun LockScreenContent(
    onAuditor: ((Auditors.Auditor) -> Unit)?, auditorMode: MutableState<Boolean>,
    forgot: MutableState<Boolean>, recovered: MutableState<Boolean>, onUnlocked: () -> Unit,
    byPassword: Boolean, field: FocusRequester, code: MutableState<String>,
    problem: MutableState<String?>, wait: MutableState<Long>,
    lost: MutableState<Boolean>, resetNote: MutableState<String?>,
    onReset: () -> Unit, scope: CoroutineScope, asking: MutableState<Boolean>,
    pin: MutableState<String>, checking: MutableState<Boolean>,
    helloBusy: MutableState<Boolean>
) {
    // The title and account name stay above whichever page or auditor form follows.
    PageTitle("Eagle Mail is locked")
    Text(
        Security.accountName,
        style = MaterialTheme.typography.labelMedium
    )
    Spacer(Modifier.height(12.dp))
    // Auditor mode replaces the lock pages; the return skips AnimatedContent entirely.
    if (auditorMode.value && onAuditor != null) {
        AuditorSignIn({ auditorMode.value = false }, onAuditor)
        return
    }
    // The key is a Triple, so AnimatedContent animates whenever either flag changes; Unit fills
    // the unused third slot.
    AnimatedContent(Triple(forgot.value, recovered.value, Unit)) { page ->
        LockPage(
            page, onUnlocked, byPassword, field, code, problem, forgot, wait, recovered, lost, resetNote,
            onReset, scope, asking, pin, checking, onAuditor, auditorMode, helloBusy,
            unlockByPassword = { unlockByPassword(pin, onUnlocked, scope, wait, checking, problem) },
        )
    }
}

/** Sign-in form for auditors: email and password, with a one-minute wait after five failed tries. */
@Composable
private fun AuditorSignIn(onBack: () -> Unit, onIn: (Auditors.Auditor) -> Unit) {
    // These states are remembered here, so the try count and the wait reset whenever the form
    // leaves composition.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    // Failed tries since the last one-minute wait.
    val tries = remember { mutableStateOf(0) }
    // Epoch milliseconds before which sign-in is refused; 0 means no wait.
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
                        // Example: on the fifth wrong try, tries reaches 5, waitUntil is set
                        // 60,000 ms ahead and tries goes back to 0, so after the wait five more
                        // tries are allowed before the next minute.
                        tries.value++
                        password.value = ""
                        if (tries.value >= 5) {
                            waitUntil.value = System.currentTimeMillis() + 60_000
                            tries.value = 0
                        }
                        problem.value = "The email or password is wrong, or the auditor ID has ended."
                        // Each refused try is logged with the typed email. runCatching keeps a
                        // records failure from breaking the form.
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
    // openAdmin throws for a wrong code, so the action runs only after it is accepted. Success
    // clears pending and fresh, which closes the dialog. Failure keeps the dialog open and shows
    // the error.
    Button(
        onClick = {
        runCatching {
            Security.login.openAdmin(code.value)
            Security.admin(what, action)
        }.onSuccess { gate.pending = null; gate.fresh = false }
            .onFailure { problem.value = errorText(it) }
    }
    ) { Text("Unlock") }
}

@Composable
private fun AdminHostCancelButton(gate: AdminGate) {
    // Dropping the request closes the dialog without running the action.
    TextButton(
        onClick = {
            gate.pending = null
            gate.fresh = false
        }) { Text("Cancel") }
}

@Composable
private fun AdminHostHint(gate: AdminGate) {
    // fresh chooses the stricter title.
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
    // Keeps the first 11 characters as typed and clears the problem.
    code.value = it.take(11)
    problem.value = null
}

// The admin-change dialog appears above whichever settings page is open.
@Composable
private fun adminCodeContent(
    gate: AdminGate, what: String, field: FocusRequester,
    code: MutableState<String>, problem: MutableState<String?>
) {
    // The extra note appears only when the gate asks for a fresh code.
    Column {
        if (gate.fresh) {
            Text(
                "$what takes a new code each time, even while admin changes are open. " +
                    "Wait for the next code if the last one was just used.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The wording follows the login mode: a password in password mode, otherwise an
        // authenticator or recovery code.
        Text(
            if (Security.login.passwordMode)
                "$what is an admin change. Type your ID password. " +
                    "Admin changes then stay open for 15 minutes."
            else
                "$what is an admin change. Type the code from your authenticator app (or a recovery " +
                    "code). Admin changes then stay open for 15 minutes. Deleted the entry from the " +
                    "authenticator app? Use a recovery code, then Settings \u203a Security \u203a Link " +
                    "the authenticator again."
        )
        OutlinedTextField(
            value = codeText(code),
            onValueChange = { onCodeChanged(code, problem, it) },
            modifier = Modifier.fillMaxWidth().focusRequester(field),
            label = { Text("Code") },
            singleLine = true
        )
        problemText(problem)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Draws the content first and then the dialog, so the dialog appears above whichever page is open.
 */
@Composable
private fun adminHostContent(content: @Composable () -> Unit, gate: AdminGate) {
    content()
    // Before sign-in is set up, the effect clears pending and runs the action directly. It is
    // keyed on the pair, so each new request runs once.
    val pending = gate.pending
    // Before the sign-in is set up (the first-run wizard's mailbox step) there is no admin code to ask.
    if (pending != null && !Security.login.isSetUp) LaunchedEffect(pending) { gate.pending = null; pending.second() }
    else if (pending != null) {
        // The pending request is a pair of the change's label and its action.
        val (what, action) = pending
        // Keyed on what, so the typed code and problem reset when a different admin change asks.
        val code = remember(what) { mutableStateOf("") }
        val problem = remember(what) { mutableStateOf<String?>(null) }
        val field = remember { FocusRequester() }
        // Put the cursor in the code field whenever a new admin change asks for a code.
        LaunchedEffect(what) { field.requestFocus() }
        // Dismissing the dialog clears pending and fresh just as Cancel does.
        AlertDialog(
            onDismissRequest = { gate.pending = null; gate.fresh = false },
            title = { dialogTitle(gate) },
            text = { adminCodeContent(gate, what, field, code, problem) },
            confirmButton = { confirmButton(code, what, action, problem, gate) },
            dismissButton = { dismissButton(gate) }
        )
    }
}

// ── 9. Security ────────────────────────────────────────────────────────

private fun toggleHello(admin: AdminGate, hello: MutableState<Boolean>, on: Boolean) = admin.run(
    if (on) "Turning on Windows Hello" else "Turning off Windows Hello"
) {
    // Runs only inside the admin action: the stored flag is set first, then the checkbox state.
    Security.helloOn = on
    setHello(hello, on)
}

/**
 * Stores the raw text; trimming happens only when saving.
 */
private fun onDeskChanged(desk: MutableState<String>, it: String) = setDesk(desk, it)

/**
 * Builds the new prefs state with the trimmed address; the other fields stay as they are.
 */
private fun deskState(desk: MutableState<String>, it: MailPrefs.State) =
    it.copy(securityAddress = deskText(desk).trim())

/**
 * The current PIN keeps digits only, at most 12.
 */
private fun onCurrentChanged(current: MutableState<String>, it: String) =
    setCurrent(current, it.filter { c -> c.isDigit() }.take(12))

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

    // Animates between the "Change PIN…" button and the change form.
    AnimatedContent(changing) { isChanging ->
        if (!isChanging) {
            OutlinedButton(onClick = {
                changing = true
                message = null
            }) { Text("Change PIN…") }
        } else {
            Column {
                OutlinedTextField(
                    value = current, onValueChange = { onCurrentChanged(currentState, it) },
                    label = { Text("Current PIN") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.width(320.dp)
                )
                // If changePin throws, NewPin shows the error, no record is written and the form
                // stays open.
                NewPin(intro = "Then the new PIN.") { newPin ->
                    Security.login.changePin(current, newPin)
                    // The change is recorded only after changePin returned normally.
                    AppData.records.append(
                        "SEC", AppData.user, mapOf("event" to "PIN changed"))
                    // Resets the form and shows the confirmation in the screen's message line.
                    changing = false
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
    // Clears an earlier message before the admin check, so "PIN changed." and similar lines do not
    // linger.
    messageState.value = null
    // relinking becomes true only when the gate runs this action.
    admin.runFresh("Linking the authenticator app again") {
        relinkingState.value = true
    }
}

// The relink and recovery-code sections of the security settings screen.
// Members used here and declared elsewhere in this file:
//   private fun LinkPhone(relink: Boolean, onLinked: () -> Unit)
//   private fun RecoveryCodes(codes: List<String>, onDone: () -> Unit)
//   private fun startRelink(admin: AdminGate, message: MutableState<String?>, relinking: MutableState<Boolean>)

/** The relink step of the security settings screen. */
@Composable
private fun RelinkSection(
    admin: AdminGate,
    message: MutableState<String?>,
    relinking: MutableState<Boolean>,
) {
    // Switches between the relink button and the linking form.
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
                // LinkPhone enters composition each time working turns true, so every relink
                // attempt gets a new secret.
                LinkPhone(
                    relink = true,
                    onLinked = {
                        // Codes from the previously linked app stop working.
                        relinking.value = false
                        message.value =
                            "Authenticator app linked again. Delete the old Eagle Mail entry from the app; its codes no longer work."
                    },
                )
                // Cancel only hides the form; Security.confirmSecret is not called on this path.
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
    message: MutableState<String?>,
) {
    // Shown only while new codes are held; emptying the list hides it.
    AnimatedVisibility(visible = codes.value.isNotEmpty()) {
        // The list here is never empty, so Done needs the saved checkbox ticked.
        RecoveryCodes(
            codes = codes.value,
            onDone = {
                codes.value = emptyList()
                message.value = "New recovery codes saved."
            },
        )
    }
}

// ── The state the lifted pieces above read and write ─────────────────────────

private fun newPinValue(pin: MutableState<String>) = pin.value
/**
 * One-line getters and setters over MutableState, so the lifted handlers above can read and write
 * screen state without property delegates.
 */
private fun setNewPinValue(pin: MutableState<String>, v: String) { pin.value = v }
private fun newPinAgainValue(again: MutableState<String>) = again.value
private fun setNewPinAgainValue(again: MutableState<String>, v: String) { again.value = v }
private fun setNewPinProblem(problem: MutableState<String?>, v: String?) { problem.value = v }
private fun isSignInWaiting(waiting: MutableState<Boolean>) = waiting.value
private fun linkPhoneCodeValue(code: MutableState<String>) = code.value
private fun setLinkPhoneCodeValue(code: MutableState<String>, v: String) { code.value = v }
private fun setLinkPhoneProblem(problem: MutableState<String?>, v: String?) { problem.value = v }
private fun setRecoveryCodesSaved(saved: MutableState<Boolean>, v: Boolean) { saved.value = v }
private fun setLockScreenCode(code: MutableState<String>, v: String) { code.value = v }
private fun setLockScreenProblem(problem: MutableState<String?>, v: String?) { problem.value = v }
private fun setLockScreenAsking(asking: MutableState<Boolean>, v: Boolean) { asking.value = v }
private fun setLockScreenResetNote(resetNote: MutableState<String?>, v: String?) { resetNote.value = v }
private fun isAsking(asking: MutableState<Boolean>) = asking.value
private fun currentResetNote(resetNote: MutableState<String?>) = resetNote.value
private fun setPin(pin: MutableState<String>, v: String) { pin.value = v }
private fun setProblem(problem: MutableState<String?>, v: String?) { problem.value = v }
private fun setAuditorMode(auditorMode: MutableState<Boolean>, v: Boolean) { auditorMode.value = v }
private fun pinText(pin: MutableState<String>) = pin.value
private fun waitMs(wait: MutableState<Long>) = wait.value
private fun setForgot(forgot: MutableState<Boolean>, v: Boolean) { forgot.value = v }
private fun isHelloBusy(helloBusy: MutableState<Boolean>) = helloBusy.value
private fun isChecking(checking: MutableState<Boolean>) = checking.value
private fun codeText(code: MutableState<String>) = code.value
private fun problemText(problem: MutableState<String?>) = problem.value
private fun setHello(hello: MutableState<Boolean>, v: Boolean) { hello.value = v }
private fun setDesk(desk: MutableState<String>, v: String) { desk.value = v }
private fun deskText(desk: MutableState<String>) = desk.value
private fun setCurrent(current: MutableState<String>, v: String) { current.value = v }

/**
 * Forwards to adminHostCodeChanged.
 */
private fun onCodeChanged(code: MutableState<String>, problem: MutableState<String?>, it: String) =
    adminHostCodeChanged(code, problem, it)

/**
 * Thin composable wrappers that AlertDialog's slots call.
 */
@Composable
private fun dialogTitle(gate: AdminGate) = AdminHostHint(gate)

@Composable
private fun confirmButton(
    code: MutableState<String>, what: String, action: () -> Unit, problem: MutableState<String?>, gate: AdminGate,
) = AdminHostUnlockButton(code, what, action, problem, gate)

@Composable
private fun dismissButton(gate: AdminGate) = AdminHostCancelButton(gate)

/**
 * Hands off to askResetAndApply.
 */
private suspend fun lockScreenResetFlow(asking: MutableState<Boolean>, onReset: () -> Unit, resetNote: MutableState<String?>) =
    askResetAndApply(asking, onReset, resetNote)

/**
 * Forwards the reset button's click.
 */
private fun resetClicked(scope: CoroutineScope, asking: MutableState<Boolean>, resetNote: MutableState<String?>, onReset: () -> Unit) =
    lockScreenResetRequested(scope, asking, resetNote, onReset)

/** The PIN unlock: a wrong PIN shows its error and the wait before the next try. */
internal fun unlockByPin(
    colScope: ColumnScope, pin: MutableState<String>, onUnlocked: () -> Unit,
    problem: MutableState<String?>, wait: MutableState<Long>,
) {
    // unlock throws for a wrong PIN. The error is then shown and the wait re-read, since a failed
    // try can start a lockout.
    runCatching { Security.login.unlock(pin.value) }
        .onSuccess { onUnlocked() }
        .onFailure {
            problem.value = errorText(it)
            wait.value = Security.login.waitMs()
        }
}

/** Windows Hello: the OS confirms the user, then the login opens. */
private fun lockScreenHello(
    scope: CoroutineScope, helloBusy: MutableState<Boolean>, onUnlocked: () -> Unit, problem: MutableState<String?>,
) {
    // Set before the launch, so the button is disabled at once.
    helloBusy.value = true
    // Runs in the caller's scope, so the button stays disabled until the request finishes.
    scope.launch {
        runCatching {
            // check throws an IllegalStateException with this message when verifyHello returns
            // false, so errorText shows the sentence.
            check(verifyHello()) { "Windows Hello did not confirm you." }
            // The login opens only after the OS confirmation succeeded.
            Security.login.unlockVerifiedByOs()
        }
            .onSuccess { onUnlocked() }
            .onFailure { problem.value = errorText(it) }
        // Cleared after success and after failure alike, which re-enables the Hello buttons.
        helloBusy.value = false
    }
}

/**
 * The password unlock. On a member PC a password the admin has changed since is refused here
 * (SEC-001); the admin's PC is then asked whether the typed one is the new password.
 */
internal fun unlockByPassword(
    pin: MutableState<String>, onUnlocked: () -> Unit, scope: CoroutineScope,
    wait: MutableState<Long>, checking: MutableState<Boolean>, problem: MutableState<String?>,
) {
    // The typed text is captured once, so edits made while the admin's PC is being asked do not
    // change what is checked.
    val typed = pin.value
    // A direct success keeps the typed password as Security.sessionPassword before unlocking the
    // screen.
    runCatching { Security.login.unlock(typed) }
        .onSuccess { Security.sessionPassword = typed; onUnlocked() }
        .onFailure { e ->
            if (e is EagleError && e.code.code == "SEC-001" && Net.mode == Net.Mode.MEMBER) {
                // The SEC-001 refusal on a member PC starts an ask to the admin's PC, with
                // checking set so the button and Enter are disabled meanwhile.
                checking.value = true
                scope.launch {
                    // The network call runs on IO. mapCatching tries unlock again only when that
                    // call succeeded, and any exception from either step becomes the failure.
                    val asked = withContext(Dispatchers.IO) { unlockWithNewPasswordCatching(typed) }
                        .mapCatching { Security.login.unlock(typed) }
                    // checking is cleared before the result is handled, so the button comes back
                    // whichever way it ended.
                    checking.value = false
                    asked.onSuccess { onUnlocked() }
                        .onFailure { problem.value = errorText(it); wait.value = Security.login.waitMs() }
                }
            } else {
                // Any other refusal shows its error and re-reads the lockout wait.
                problem.value = errorText(e)
                wait.value = Security.login.waitMs()
            }
        }
}
