package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.errors.EagleError
import com.dalrerio.mail.core.net.PairingInvite
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage

private enum class SecStep { PIN, NETWORK, CONFIRM, DONE }

@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Card(modifier = Modifier.width(560.dp)) {
            Column(modifier = Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                content()
            }
        }
    }
}

/** Local security decisions before the mailbox opens. */
@Composable
fun SecuritySetup(onDone: () -> Unit) {
    // The invite is read once per composition of this screen, so a later change to
    // Net.pendingInvite does not alter the flow already on screen.
    val invite = remember<PairingInvite?> { Net.pendingInvite }
    // With a pending invite the flow starts at NETWORK and skips PIN; without one it starts at
    // PIN.
    var step by remember { mutableStateOf(if (invite != null) SecStep.NETWORK else SecStep.PIN) }
    var codes by remember { mutableStateOf<List<String>>(emptyList()) }
    var ownNote by remember { mutableStateOf<String?>(null) }

    Centered {
        when (step) {
            SecStep.PIN -> PinSetup(
                confirm = CredentialStore.hasSessionPin,
                onDone = {
                    if (invite != null) step = SecStep.NETWORK else onDone()
                }
            )

            // Checking off first means recipient-only mode wins even when an invite exists. The
            // note strings set here are the keys Done matches on.
            SecStep.NETWORK -> NetworkSetup(invite != null, onDone = { off ->
                if (off) { ownNote = "recipient_only"; step = SecStep.DONE }
                else if (invite != null) { ownNote = "joined"; step = SecStep.DONE }
                else { codes = generatePairingCodes(); step = SecStep.CONFIRM }
            })

            // A mismatch does not return to CONFIRM; it ends at DONE with the "failed" note.
            SecStep.CONFIRM -> Confirm(codes, onConfirm = { ok ->
                ownNote = if (ok) "created" else "failed"
                step = SecStep.DONE
            })

            SecStep.DONE -> Done(ownNote, onDone)
        }
    }
}

@Composable
private fun PinSetup(confirm: Boolean, onDone: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Text(if (confirm) "Confirm your session PIN" else "Set a session PIN",
        style = MaterialTheme.typography.headlineSmall)
    Text(
        "Eagle encrypts mail before it ever reaches the server, and protects this " +
            "device's local cache the same way.",
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedTextField(pin, { pin = it }, label = { Text("Session PIN") },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.padding(top = 12.dp))
    OutlinedTextField(again, { again = it }, label = { Text("Again") },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.padding(top = 8.dp))
    if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
    Button(onClick = {
        when {
            // Length counts every character, spaces included, so "12345 " passes.
            pin.length < 6 -> error = "Use at least 6 characters."
            pin != again -> error = "The two entries do not match."
            // In confirm mode the entry must unlock the stored PIN instead of replacing it, but it
            // still has to pass the length and match checks above first.
            confirm -> if (CredentialStore.unlock(pin)) onDone()
                       else error = "That PIN does not unlock this device."
            else -> { CredentialStore.setupSessionPin(pin); onDone() }
        }
    }, modifier = Modifier.padding(top = 16.dp)) { Text(if (confirm) "Unlock" else "Set PIN") }
}

@Composable
private fun NetworkSetup(joining: Boolean, onDone: (offline: Boolean) -> Unit) {
    var offline by remember { mutableStateOf(false) }
    Text(if (joining) "Join your existing device network" else "Start your device network",
        style = MaterialTheme.typography.headlineSmall)
    Text(
        "Eagle syncs mail and identity privately between the devices you own, on your " +
            "own Wi-Fi. Nothing passes through a third party.",
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
        Checkbox(offline, { offline = it })
        Text("Keep Eagle off the network (recipient-only mode)")
    }
    Button(onClick = { onDone(offline) }, modifier = Modifier.padding(top = 12.dp)) {
        Text("Continue")
    }
}

@Composable
private fun Confirm(codes: List<String>, onConfirm: (Boolean) -> Unit) {
    Text("Confirm this device", style = MaterialTheme.typography.headlineSmall)
    Text(
        "Compare these codes with the ones on your other device. Confirm only if both " +
            "screens show the same three.",
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
    // Codes are separated by two spaces in a monospace font, so ["12", "34", "56"] shows as "12
    // 34  56".
    Text(codes.joinToString("  "), style = MaterialTheme.typography.headlineMedium,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(vertical = 20.dp))
    Row {
        OutlinedButton({ onConfirm(false) }) { Text("They don't match") }
        Spacer(Modifier.width(12.dp))
        Button({ onConfirm(true) }) { Text("They match") }
    }
}

@Composable
private fun Done(note: String?, onDone: () -> Unit) {
    // Any note other than these three, including null and "failed", shows the retry message.
    val text = when (note) {
        "joined" -> "This device joined your network."
        "created" -> "Your device network is ready."
        "recipient_only" -> "Eagle is set up. This device is receive-only."
        else -> "Pairing didn't complete. You can retry from settings."
    }
    Text("All set", style = MaterialTheme.typography.headlineSmall)
    Text(text, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
    Button(onClick = onDone, modifier = Modifier.padding(top = 16.dp)) { Text("Continue") }
}

/** Admin access gate provided to the composition. */
private val LocalAdmin = staticCompositionLocalOf { AdminGate() }

/**
 * Size is both width and height in pixels. The writer may throw when the text is too long for a QR
 * code.
 */
fun qrImage(text: String, size: Int = 240): ImageBitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    // The matrix is read as [x, y], and one setRGB call is made per pixel: 240 × 240 gives 57,600
    // calls.
    for (x in 0 until size) for (y in 0 until size) {
        // Set modules are drawn black and clear ones white, in plain RGB with no alpha.
        img.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    }
    return img.toComposeImageBitmap()
}

/**
 * EagleError shows its numeric code before its message. Any other throwable shows its own message,
 * or a fixed fallback when that message is null.
 */
fun errorText(e: Throwable): String = when (e) {
    is EagleError -> "${e.code.code}: ${e.code.message}"
    else -> e.message ?: "That did not work."
}
