package com.dalrerio.mail.desktop

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/**
 * The chrome's colour decisions — pure data so they can be reasoned about and
 * tested without a live UI tree.
 */
data class Chrome(
    /** Bar fill (gradient start). */
    val barFrom: Color,
    /** Foreground on [barFrom]. */
    val onBar: Color,
    /** Menu / popup fill. */
    val menu: Color,
    /** Gradient end (== [barFrom] for solid). */
    val barTo: Color = barFrom,
    // Menu-surface roles.
    val onMenu: Color = Color(0xFF1B1F24),
    val onMenuMuted: Color = Color(0xFF4A5561),
    val menuSelected: Color = Color(0xFFD8E6F6),
    val onMenuSelected: Color = Color(0xFF0B2E55),
    /** Positive state. */
    val success: Color = Color(0xFF2E7D32),
    /** Interruption / recoverable state. */
    val warning: Color = Color(0xFF8A5300),
) {
    /** Brush for chrome surfaces; a plain solid when there is no gradient. */
    val barBrush: Brush
        get() = if (barFrom == barTo) SolidColor(barFrom)
        else Brush.horizontalGradient(listOf(barFrom, barTo))
}
