package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

@Composable
private fun NewPin(
    intro: String,
    onPin: (String) -> Unit,
) {
    // remember keeps these values across recompositions while the form stays on screen.
    val pin = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val first = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the form enters composition, not on each recomposition.
    // runCatching keeps a focus request that throws, such as one made before the field is
    // attached, from failing the effect.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(intro)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = pin.value,
            onValueChange = { onPinEdited(pin, problem, it) },
            modifier = Modifier.fillMaxWidth().focusRequester(first),
            label = { Text("PIN") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        OutlinedTextField(
            value = again.value,
            onValueChange = { onAgainEdited(again, problem, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("PIN again") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // A null problem hides the error line entirely, so clearing it also removes the message.
        problem.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(12.dp))
        Button(onClick = { onSubmit(this, pin, problem, first, again, onPin) }) {
            Text("Set PIN")
        }
    }
}

/** What the device clock currently reads, both local and UTC. */
fun deviceClock(): String {
    val now = ZonedDateTime.now()
    // HH is the 24-hour field, so hours run from 00 to 23.
    val f = DateTimeFormatter.ofPattern("HH:mm")
    // Both times come from the same instant, so they cannot straddle a minute. For example, "09:30
    // (Asia/Tokyo), 00:30 UTC".
    return "${now.format(f)} (${now.zone.id}), ${now.withZoneSameInstant(ZoneOffset.UTC).format(f)} UTC"
}
