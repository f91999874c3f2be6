package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the last remembered note as observable Compose state.
 */
object CalendarNotes {
    /** The last remembered note, or null if none has been set yet. */
    var last: String? by mutableStateOf(null)
}
