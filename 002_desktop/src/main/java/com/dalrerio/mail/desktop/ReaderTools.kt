package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The in-message tool panel the reader is showing, or null when none is open. */
object ReaderTools {
    /**
     * Backed by Compose state, so anything reading panel recomposes when it changes.
     */
    private val panelState = mutableStateOf<String?>(null)
    var panel: String? by panelState
}
