/*
 * Draws three setup-wizard steps: joining a company hub, filling in profile details, and choosing
 * an organisation kind. All three read and write one caller-owned `values` map keyed by strings,
 * which carries answers between steps. The join and details steps check their input only when
 * their main button is pressed. They keep each problem in a `shown` map keyed by field, which
 * turns that field's text red. They call `onNext` only when no problem is found. Editing a field
 * removes its own entry from `shown`, so its error clears as soon as the user types.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.net.PairingInvite
import com.dalrerio.mail.core.plan.OrgKind
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.ProfileDetails

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JoinStep(
    profile: Profile?,
    values: MutableMap<String, String>,
    onProfile: (Profile) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // Falls back to "company" when the entry is missing or blank, so hints read, for example,
    // "from the company's screen".
    val boss = values["boss"].orEmpty().ifBlank { "company" }
    var pasteBox by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var fp by remember { mutableStateOf("") }
    var loginId by remember { mutableStateOf("") }
    var shown by remember { mutableStateOf(mapOf<String, String>()) }
    var focusOn by remember { mutableStateOf<String?>(null) }
    // Fields in screen order; the first one with a problem takes the focus.
    val keys = listOf("invite", "code", "fp", "login", "profile")

    // Shows the field's problem if there is one, otherwise its hint.
    @Composable
    fun Note(key: String, hint: String) {
        val problem = shown[key]
        Text(
            problem ?: hint,
            color = if (problem != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    Column(Modifier.padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            pasteBox, { pasteBox = it; shown = shown - "invite" },
            label = { Text("Invitation text") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3, maxLines = 5,
        )
        // Text is parsed only when, once trimmed, it starts with the invite scheme. While `pasted`
        // is non-null, the hub, code and fingerprint fields are hidden and the pasted invite is
        // used in their place.
        val pasted = pasteBox.trim().takeIf { it.startsWith("tmail-invite://") }?.toInvite()
        if (pasted == null) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(host, { host = it; shown = shown - "invite" },
                label = { Text("Company hub (address or name)") },
                supportingText = { Note("invite", "or find or type the hub's address") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                isError = shown["invite"] != null,
            )
            OutlinedTextField(
                code, { code = it; shown = shown - "code" },
                label = { Text("Pairing code") },
                supportingText = { Note("code", "10 characters, from the $boss's screen") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                isError = shown["code"] != null,
            )
            OutlinedTextField(fp, {
                    // Normalises while typing: upper case, letters and digits only, at most 16
                    // characters. For example "ab12-cd34" becomes "AB12CD34".
                    fp = it.uppercase().filter(Char::isLetterOrDigit).take(16)
                    shown = shown - "fp"
                },
                label = { Text("Fingerprint (check code)") },
                supportingText = { Note("fp", "16 characters, beside the code") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                isError = shown["fp"] != null,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(values["name"].orEmpty(), { values["name"] = it },
                label = { Text("Your name") },
                modifier = Modifier.weight(1f), singleLine = true,
            )
            // Trims on every keystroke, so leading or trailing spaces never reach the map.
            OutlinedTextField(values["email"].orEmpty(), { values["email"] = it.trim() },
                label = { Text("Email address") },
                modifier = Modifier.weight(1f), singleLine = true,
            )
        }
        OutlinedTextField(loginId, { loginId = it; shown = shown - "login" },
            label = { Text("Login ID") },
            supportingText = { Note("login", "the $boss gave it with the code") },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            isError = shown["login"] != null,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Offers exactly these three profiles. The chosen one lives with the caller and comes
            // back through `profile`.
            listOf(Profile.VESSEL, Profile.COMPANY_OFFICE, Profile.SHIP_MANAGEMENT).forEach { p ->
                FilterChip(profile == p,
                    { onProfile(p)
                        shown = shown - "profile" },
                    { Text(p.label) })
            }
        }
        Note("profile", "choose what this PC belongs to")
        TextButton(onBack) { Text("Back") }
        Button({
            // A linked map keeps problems in the order they were found.
            val problems = linkedMapOf<String, String>()
            // The login is normalised only on submit, so " Deck2 " is checked and stored as
            // "deck2".
            val id = loginId.trim().lowercase()
            if (id.isBlank()) problems["login"] = "Login ID is required; the $boss gave it with the code"
            val invite = pasted ?: run {
                // Splits an optional port from the host. "hub.local:8000" gives host "hub.local"
                // and port 8000. "hub.local", or a port that is not a number such as "hub:x",
                // gives port 7420.
                val h = host.substringBefore(':')
                val p = host.substringAfter(':', "").toIntOrNull() ?: 7420
                // If `shown` already holds a message starting with "No hub answered", that message
                // is kept instead of the generic one.
                if (h.isBlank()) problems["invite"] =
                    shown["invite"]?.takeIf { it.startsWith("No hub answered") }
                        ?: "Paste the invitation, or find or type the hub's address"
                if (code.length != 10)
                    problems["code"] = "The code has 10 characters"
                if (fp.length != 16)
                    problems["fp"] = "The check code has 16 characters"
                // The invite is built even when problems were found, but it is only used once the
                // problem map is empty.
                PairingInvite(h, p, fp, code, id, 0L)
            }
            if (profile == null) problems["profile"] = "Choose what this PC belongs to"
            // Replacing `shown` outright drops errors for fields that now pass.
            shown = problems
            focusOn = keys.firstOrNull { it in problems }
            if (problems.isEmpty()) {
                // Copying with the typed login overrides any login carried in a pasted invite
                // before its URI is stored.
                values["joinInvite"] = invite.copy(login = id).uri
                // Stores the raw host text, port included. This is empty when an invitation was
                // pasted instead.
                values["joinHost"] = host
                values["memberLogin"] = id
                // When no name was typed, the login ID becomes the name.
                if (values["name"].isNullOrBlank()) values["name"] = id
                onNext()
            }
        }) { Text("Join the company") }
    }
}

@Composable
private fun DetailsStep(
    profile: Profile?,
    values: MutableMap<String, String>,
    onBack: () -> Unit,
    onJoin: () -> Unit,
    onNext: () -> Unit,
) {
    var shown by remember { mutableStateOf(mapOf<String, String>()) }
    var focusOn by remember { mutableStateOf<String?>(null) }
    // Which fields appear depends on the chosen profile. A null profile is passed straight to
    // `ProfileDetails`.
    val fields = ProfileDetails.fields(profile)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        fields.forEach { f ->
            OutlinedTextField(
                values[f.key].orEmpty(), { values[f.key] = it; shown = shown - f.key },
                label = { Text(if (f.required) "${f.label} *" else f.label) },
                placeholder = { Text(f.hint) },
                supportingText = if (shown[f.key] != null) { { Text(shown[f.key].orEmpty()) } } else null,
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                isError = shown[f.key] != null,
            )
        }
        TextButton(onBack) { Text("Back") }
        Button({
            // `ProfileDetails` does the checking. Its keys must match the field keys, otherwise a
            // problem would block Continue without appearing under any field.
            val problems = ProfileDetails.problems(profile, values)
            shown = problems
            focusOn = fields.firstOrNull { it.key in problems }?.key
            if (problems.isEmpty()) onNext()
        }) { Text("Continue") }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OrganiseStep(
    values: MutableMap<String, String>,
    next: () -> Unit,
    back: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow {
            // Stores the kind by enum name, and a chip is selected when the stored string equals
            // that name. Nothing here requires a choice before Continue.
            OrgKind.entries.forEach { k ->
                FilterChip(values["orgKind"] == k.name,
                    onClick = { values["orgKind"] = k.name },
                    label = { Text(k.label) }, modifier = Modifier.padding(end = 6.dp, bottom = 6.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TextButton(back) { Text("Back") }
            // The weighted spacer pushes Continue to the far end of the row.
            Spacer(Modifier.weight(1f))
            Button(next) { Text("Continue") }
        }
    }
}
