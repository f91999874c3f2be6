package com.dalrerio.mail.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.security.Totp

// Links an authenticator app: shows the QR code and secret key, then checks an entered code.
@Composable
private fun LinkPhone(relink: Boolean = false, onLinked: () -> Unit) {
    // remember keeps one secret for this screen's lifetime, so the QR code, typed key and check
    // all use the same value across recompositions. Nothing is stored until a code verifies.
    val secret = remember { Security.newSecret() }
    val uri = remember { Totp.uri(secret, Security.accountName) }
    val qr = remember { qrImage(uri) }
    var code by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }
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
                SelectionContainer {
                    Text(
                        secret.chunked(4).joinToString(" "),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            code,
            onValueChange = {
                if (it.length <= 6 && it.all(Char::isDigit)) {
                    code = it
                    // Clears the previous error once the code changes.
                    problem = null
                }
            },
            label = { Text("Code from the app") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(12.dp))
        Button(onClick = {
            if (Totp.verify(secret, code)) {
                if (relink) {
                    // Only when relinking, resetTotp runs before commitTotp with the verified
                    // secret.
                    Security.resetTotp()
                    Security.commitTotp(secret)
                } else {
                    Security.commitTotp(secret)
                }
                onLinked()
            } else {
                problem = "That code didn't match."
            }
        }) { Text("Link") }
    }
}
