package com.dalrerio.mail.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Selection shows twice: a filled or hollow circle before the label, and a primary-colour border
 * only when selected.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole card takes the click, and onClick fires even when already selected.
    Card(
        modifier = Modifier.clickable(onClick = onClick),
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
    ) { Text(if (selected) " ●  $label" else "  ○  $label", modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) }
}
