/*
 * Draws a 20 dp icon for a Section, building its vector from the selection state and current
 * content color and caching it per combination.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SectionIcon(s: Section, selected: Boolean, modifier: Modifier = Modifier, label: String? = null) {
    // 直接用 LocalContentColor 生成图标矢量，不再额外着色。
    val color = LocalContentColor.current
    // Color is a key too, so a change in surrounding content color rebuilds the vector.
    val vector = remember(s, selected, color) { EagleIcons.vector(s, selected, color) }
    // Unspecified tint keeps the vector's own colors unchanged.
    Icon(vector, contentDescription = label, modifier = modifier.size(20.dp), tint = Color.Unspecified)
}
