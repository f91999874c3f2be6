package com.dalrerio.mail.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.plan.Profile

// Profile step of the setup wizard: offers restoring a backup, joining an already
// set-up company, or picking a profile for this PC as the hub from a grid.
@Composable
private fun ProfileStep(
    selected: Profile?,
    onRestore: () -> Unit,
    onJoin: () -> Unit,
    onPick: (Profile) -> Unit,
) = Column {
    Text("Your profile sets how Eagle Mail is organised: who the main admin is, and whether there are departments or vessels. The profile is kept in the setup record: changing it later needs a new setup (Settings › Setup and profile).")
    Spacer(Modifier.height(8.dp))
    // Restore and join pass no Profile. Only a pick from the grid below reaches onPick.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Moving to a new PC, or reinstalling?", style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onRestore) { Text("Restore from a backup…") }
    }
    Spacer(Modifier.height(8.dp))
    // The whole card is the tap target for onJoin. The primary-coloured border marks it as an
    // action, not just information.
    Card(modifier = Modifier.fillMaxWidth().clickable { onJoin() }, border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)) {
        Column(Modifier.padding(12.dp)) {
            Text("Join a set-up company", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text("I'm a new hire — my admin already set up the company and sent me a profile invite (on a USB key or by email). I right-click that file → Open with Eagle Mail.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Spacer(Modifier.height(12.dp))
    Text("Or set this PC up as the main admin's own PC (the hub):", style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(8.dp))
    // Adaptive fits as many columns as allow at least 240dp each, with the 12dp gaps counted. For
    // example, 600dp of width gives (600 + 12) / (240 + 12) ≈ 2.4, so 2 columns. The grid sits in
    // a plain, non-scrolling Column, so it does its own scrolling.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 240.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) { profileStepGridItems(onPick, selected, this) }
}
