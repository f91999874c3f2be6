package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.Profile
import com.dalrerio.mail.core.plan.ProfileDetails

/*
 * The DetailsStep screen: lays out the detail fields of the profile, validates them on Next
 * and moves focus to the first field in error.
 */
@Composable
private fun DetailsStep(
    profile: Profile,
    values: MutableMap<String, String>,
    onBack: () -> Unit,
    onJoin: () -> Unit,
    onNext: () -> Unit,
) {
    // Recomputed only when profile changes, so fields keep a stable identity across
    // recompositions.
    val fields = remember(profile) { ProfileDetails.fieldsFor(profile) }
    // requesters => you can focus a specific field by key
    val requesters = remember(profile) { fields.associate { it.key to FocusRequester() } }
    var shown by remember { mutableStateOf(mapOf<String, String>()) }
    var focusOn by remember { mutableStateOf<String?>(null) }

    // Moves the cursor to the field named by focusOn whenever it changes.
    LaunchedEffect(focusOn) {
        focusOn?.let { key -> requesters[key]?.requestFocus() }
    }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("Fields marked * are required.", style = MaterialTheme.typography.bodyMedium)

        // Non-personal profiles can join a PC that is already set up.
        if (profile != Profile.PERSONAL) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Is the ${profile.mainAdmin}'s PC already set up?",
                    style = MaterialTheme.typography.bodyMedium
                )
                TextButton(onClick = onJoin) { Text("Join it") }
            }
        }

        Spacer(Modifier.height(12.dp))

        fields.forEach { f ->
            val v = values[f.key].orEmpty()
            // A field shows as in error while its key is in shown.
            val err = shown.containsKey(f.key)

            // Editing a field drops its error at once. The others stay until the next Next press.
            OutlinedTextField(
                value = v,
                onValueChange = {
                    values[f.key] = it
                    shown = shown - f.key
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(requesters.getValue(f.key)),
                label = { Text(f.label + if (f.required) " *" else "") },
                supportingText = { shown[f.key]?.let { Text(it, color = MaterialTheme.colorScheme.error) } },
                isError = err,
                singleLine = true
            )
        }

        Spacer(Modifier.height(10.dp))
        // Validation runs only here. Typing never re-checks values.
        NavButtons(onBack = onBack, onNext = {
            val errors = DetailValidator.validate(profile, values)
            if (errors.isEmpty()) {
                // Clearing focusOn lets a later error on the same field trigger the effect again.
                shown = emptyMap(); focusOn = null; onNext()
            } else {
                // Show the errors and move focus to the first field in error
                shown = errors
                // Picks the first error in on-screen field order, not the map's order. If no error
                // key matches a field, focusOn becomes null and focus stays where it is.
                focusOn = fields.firstOrNull { errors.containsKey(it.key) }?.key
            }
        })
    }
}
