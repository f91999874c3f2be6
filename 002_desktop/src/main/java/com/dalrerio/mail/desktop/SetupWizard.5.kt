package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.plan.Profile

@Composable
private fun JoinStep(
    profile: Profile?,
    values: MutableMap<String, String>,
    onProfile: (Profile) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // These fields are seeded from values once, on first composition. Later changes to values do
    // not reset them.
    val inviteText = remember { mutableStateOf(values["joinInvite"] ?: "") }
    val host = remember { mutableStateOf(values["joinHost"] ?: "") }
    val found = remember { mutableStateOf(emptyList<String>()) }
    val finding = remember { mutableStateOf(false) }
    // Code and fingerprint always start empty and are never read back from values.
    val code = remember { mutableStateOf("") }
    val fp = remember { mutableStateOf("") }
    val loginId = remember { mutableStateOf(values["memberLogin"] ?: "") }

    // Maps field keys ("invite", "login", "code", "fp", "profile") to flags. Error styling tests
    // only whether a key is present, so a key mapped to false still marks its field as an error.
    val shown = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // Re-parses only when the invitation text changes. A null result means no usable invitation,
    // and the step then falls back to code and fingerprint entry.
    val pasted = remember(inviteTextValue(inviteText)) { PairingInvite.parse(inviteTextValue(inviteText)) }

    // These names must match the focus requesters, the entries in shown, and the names passed to
    // joinNext.
    val keys = listOf("invite", "login", "code", "fp")
    val focus = remember { keys.associateWith { FocusRequester() } }
    // Null requests no focus. The effect below is keyed on this value, so setting the same key
    // twice in a row does not refocus that field.
    val focusOn = remember { mutableStateOf<String?>(null) }
    // Moves focus to the field named by focusOn whenever it changes.
    LaunchedEffect(focusTarget(focusOn)) { focusTarget(focusOn)?.let { focus[it]?.requestFocus() } }
    // A pasted invitation fills in its login ID.
    LaunchedEffect(pasted) {
        // A blank or missing login ID in the invitation leaves the typed ID untouched.
        pasted?.loginId?.takeIf { it.isNotBlank() }?.let { setLoginIdValue(loginId, it) }
    }

    // Falls back to a generic title when there is no profile or it names no main admin.
    val boss = profile?.mainAdmin ?: "Master or Director"
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        Text(
            "The $boss creates your login ID on the hub PC (Ship network, Login IDs, Invite a PC) " +
                "and gives you the invitation. Vessel or company details are not typed here: the hub sends them once this PC is paired.",
        )
        Spacer(Modifier.height(10.dp))
        Text("1 Find the hub", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = inviteTextValue(inviteText),
            onValueChange = { value -> onInviteTextChange(inviteText, shown, value) },
            modifier = Modifier.fillMaxWidth().focusRequester(focus.getValue("invite")),
            label = { Text("Invitation from the hub PC") },
            supportingText = { inviteSupport(shown) },
            isError = shownFields(shown).containsKey("invite"),
            singleLine = true,
        )
        Text("or", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(vertical = 4.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            findHubButtons(scope, boss, onProfile, profile, finding, shown, found, host)
        }
        OutlinedTextField(
            value = hostValue(host),
            onValueChange = { value -> onHostChange(host, shown, value) },
            modifier = Modifier.width(360.dp),
            label = { Text("Hub address") },
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        Text("2 Your login ID", style = MaterialTheme.typography.titleSmall)
        if (pasted != null) {
            Text(
                "Invitation for ${pasted.loginId?.takeIf { it.isNotBlank() } ?: "this PC"} at ${pasted.host}:${pasted.port}.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = loginIdValue(loginId),
                onValueChange = { value -> onLoginIdChange(loginId, shown, value) },
                modifier = Modifier.weight(1f).focusRequester(focus.getValue("login")),
                label = { Text("Your login ID (e.g. bridge2)") },
                supportingText = { loginIdSupport(boss, shown) },
                isError = shownFields(shown).containsKey("login"),
                singleLine = true,
            )
            // The code and fingerprint fields are shown only while no invitation parses. Pasting a
            // valid one hides them, and clearing it brings them back with whatever was typed.
            if (pasted == null) {
                OutlinedTextField(
                    value = codeValue(code),
                    onValueChange = { value -> onCodeChange(code, shown, value) },
                    modifier = Modifier.weight(1f).focusRequester(focus.getValue("code")),
                    label = { Text("Code shown on the PC") },
                    supportingText = { codeSupport(boss, shown) },
                    isError = shownFields(shown).containsKey("code"),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = fingerprintValue(fp),
                    onValueChange = { value -> onFingerprintChange(fp, shown, value) },
                    modifier = Modifier.weight(1f).focusRequester(focus.getValue("fp")),
                    label = { Text("Certificate fingerprint") },
                    supportingText = { fingerprintSupport(shown) },
                    isError = shownFields(shown).containsKey("fp"),
                    singleLine = true,
                )
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Name and email are written straight into values rather than held in local state.
            OutlinedTextField(
                value = values["name"].orEmpty(),
                onValueChange = { value -> onNameChange(values, value) },
                modifier = Modifier.weight(1f),
                label = { Text("Your name") },
                singleLine = true,
            )
            OutlinedTextField(
                value = values["email"].orEmpty(),
                onValueChange = { value -> onEmailChange(values, value) },
                modifier = Modifier.weight(1f),
                label = { Text("Your email") },
                singleLine = true,
            )
        }
        Spacer(Modifier.height(10.dp))
        Text("3 This PC belongs to", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            profileChoices(profile, onProfile, shown)
        }
        JoinStepNote(
            shown,
            "profile",
            "A vessel's network is run by the Master, an office's by the Director. " +
                "A hub found above sets this by itself.",
        )
        Spacer(Modifier.height(10.dp))
        NavButtons(
            onBack = onBack,
            onNext = {
                joinNext(boss, pasted, this, profile, keys, values, onNext, loginId, host, shown, code, fp, focusOn)
            },
        )
    }
}
