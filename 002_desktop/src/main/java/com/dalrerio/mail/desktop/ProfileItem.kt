/*
 * Renders one grid cell per profile from a fixed list as a full-width clickable card, giving the
 * card a primary-coloured border when it is the selected profile and forwarding each click to the
 * pick callback with that cell's profile.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalrerio.mail.core.plan.Profile

internal class ProfileItem(
    private val items: List<Profile>,
    private val onPick: (Profile) -> Unit,
    private val selected: Profile?,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid must pass an index inside items; an index out of range throws.
        val p = items[index]
        // Keyed on callback and profile, so recomposition reuses one click lambda until either
        // changes.
        val onClick = remember(onPick, p) {
            { onPick(p) }
        }
        // With nothing selected, COMMON gets a thin highlight border
        val cardBorder: BorderStroke? = if (p == selected || (p == Profile.COMMON && selected == null)) {
            val primaryColor = MaterialTheme.colorScheme.primary
            // The selected card gets 2.dp; the fallback COMMON highlight gets 1.dp.
            BorderStroke(
                width = if (p == selected) 2.dp else 1.dp,
                color = primaryColor,
            )
        } else null
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            border = cardBorder,
        ) {
            ProfileCardContent(p)
        }
    }
}
