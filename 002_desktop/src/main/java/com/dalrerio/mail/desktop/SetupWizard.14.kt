package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.plan.SetupBackup

@Composable
private fun AnimatedVisibilityScope.placeError(shown: MutableState<Map<String, String>>) {
    Text(shown.value["place"] ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/** Editing the passphrase clears the problems shown for both passphrase fields. */
private fun onPassphraseChange(onPassphrase: (String) -> Unit, shown: MutableState<Map<String, String>>, it: String) {
    onPassphrase(it)
    shown.value = shown.value - "passphrase" - "again"
}

@Composable
private fun passphraseHint(shown: MutableState<Map<String, String>>) {
    // A problem replaces the hint; the hint returns once that problem is cleared.
    Text(shown.value["passphrase"] ?: "At least 12 characters. A short sentence works well.")
}

private fun onAgainChange(again: MutableState<String>, shown: MutableState<Map<String, String>>, it: String) {
    again.value = it
    // Only the confirmation's problem is cleared; a passphrase problem stays until the passphrase
    // itself changes.
    shown.value = shown.value - "again"
}

@Composable
private fun againHint(shown: MutableState<Map<String, String>>) {
    Text(shown.value["again"] ?: "")
}

private fun onBackupNext(
    passphrase: String,
    place: String,
    onNext: () -> Unit,
    again: MutableState<String>,
    shown: MutableState<Map<String, String>>,
    focusOn: MutableState<String?>,
) {
    val problems = SetupBackup.problems(passphrase, again.value, place, BackupPlace.writable(place))
    // The whole map is replaced, so problems fixed since the last check disappear. The list order
    // below gives "passphrase" focus over "again".
    shown.value = problems
    // Move focus to the first passphrase field that has a problem, if any.
    focusOn.value = listOf("passphrase", "again").firstOrNull { problems.containsKey(it) }
    // With no problems, shown is already empty and focusOn null before onNext runs.
    if (problems.isEmpty()) {
        onNext()
    }
}

@Composable
private fun RowScope.nextLabelText(nextLabel: String) {
    Text(nextLabel)
}

private fun onFieldChange(values: MutableMap<String, String>, key: String, shown: MutableState<Map<String, String>>, it: String) {
    values[key] = it
    // Other fields keep their problems until the next check.
    shown.value = shown.value - key
}

@Composable
private fun fieldLabel(label: String) {
    Text(label)
}

@Composable
private fun fieldHint(key: String, hint: String, shown: MutableState<Map<String, String>>) {
    Text(shown.value[key] ?: hint)
}
