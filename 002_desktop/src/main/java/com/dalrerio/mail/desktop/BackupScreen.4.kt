package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each part is a (name, group label) pair; keep holds part names, and the checkboxes act per
 * group.
 */
@Composable
private fun backupPartsSection(
    admin: AdminGate,
    parts: MutableState<List<Pair<String, String>>>,
    keep: MutableState<Set<String>>,
    message: MutableState<String>,
) {
    Column(Modifier.padding(bottom = 8.dp)) {
        Text(
            "What this restore brings back. Untick anything you want to keep as it is on this PC.",
            style = MaterialTheme.typography.bodySmall,
        )
        // One checkbox per group label; it is ticked only while every part in the group is kept.
        parts.value.groupBy { it.second }.forEach { (group, members) ->
            val names = members.map { it.first }.toSet()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Ticking adds every name in the group and unticking removes them all, so a group
                // is never left half kept from here.
                Checkbox(
                    checked = keep.value.containsAll(names),
                    onCheckedChange = { on -> keep.value = if (on) keep.value + names else keep.value - names },
                )
                Text(
                    group +
                        if (group.startsWith("Records")) " (restored whole, so the chain is never mixed)"
                        else "",
                )
            }
        }
        Button(
            onClick = {
                admin.run("Restoring only some parts of a backup") {
                    Backups.keepOnly(keep.value)
                    // Re-read the staged parts after keepOnly so the checkboxes and the enabled
                    // check compare against what is now staged, not the earlier list.
                    parts.value = Backups.stagedParts()
                    message.value = "Only the ticked parts will be restored when Eagle Mail opens again."
                }
            },
            // Enabled only for a partial selection: something kept, but not everything.
            enabled = keep.value.isNotEmpty() && keep.value.size < parts.value.size,
        ) { Text("Restore only the ticked parts") }
    }
}
