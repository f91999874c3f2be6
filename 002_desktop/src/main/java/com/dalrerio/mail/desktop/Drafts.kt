package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the draft waiting to be opened, as observable Compose state.
 */
object Drafts {
    /**
     * Null when no draft waits; assigning it recomposes every reader.
     */
    var pending by mutableStateOf<Draft?>(null)
}
