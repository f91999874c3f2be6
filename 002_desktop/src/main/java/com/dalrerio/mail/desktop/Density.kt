/*
 * Two density choices, each pairing a display label with a row Dp value.
 */
package com.dalrerio.mail.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class Density(val label: String, val row: Dp) {
    COMFORTABLE("Comfortable", 10.dp),
    COMPACT("Compact", 4.dp),
}
