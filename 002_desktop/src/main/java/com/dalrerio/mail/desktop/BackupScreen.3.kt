package com.dalrerio.mail.desktop

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.restoreReadyMessage(
    pending: MutableState<Boolean>,
    parts: MutableState<List<Pair<String, String>>>,
) {
    Text(
        "A restore is ready. Restart Eagle Mail to finish it. " +
            "The data it replaces is kept in the \"previous\" folder.",
        modifier = Modifier.weight(1f),
    )
    RestartNowButton("Restarting to finish the restore")
    Spacer(Modifier.width(8.dp))
    // remember without keys keeps one click lambda across recompositions.
    OutlinedButton(onClick = remember {
        {
            // Cancel the pending restore first, then hide the card and clear its parts.
            Backups.cancelPending()
            pending.value = false
            parts.value = emptyList()
        }
    }) { Text("Cancel") }
}

/* Shown while a restore waits for a restart to be applied. */
@Composable
private fun AnimatedVisibilityScope.restoreReadyCard(
    pending: MutableState<Boolean>,
    parts: MutableState<List<Pair<String, String>>>,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            restoreReadyMessage(pending, parts)
        }
    }
}

/** Add or drop a whole group of names from the keep-selection. */
private fun setKeptNames(names: Set<String>, keep: MutableState<Set<String>>, on: Boolean) {
    // A new set is assigned so observers of keep see the change. Names already present or absent
    // are no-ops: {a,b} plus {b,c} gives {a,b,c}, and {a,b} minus {c} stays {a,b}.
    keep.value = if (on) keep.value + names else keep.value - names
}
