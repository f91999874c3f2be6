package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A request to open a file, made from another tab.
 *
 * A counter rather than a flag: the same file can be asked for again,
 * and each ask is taken exactly once.
 */
object FilesJump {
    var asked by mutableStateOf(0)
        private set

    private var id: String? = null
    private var seen = 0

    /** Asks for this file to be opened. */
    fun open(fileId: String) {
        // The id is set before the count moves, so a taker woken by the new count reads this id.
        id = fileId
        asked += 1
    }

    /** What was asked for, once per ask — null when nothing is new. */
    fun take(): String? {
        // Two opens before one take give only the last id, and only once.
        if (asked == seen) return null
        seen = asked
        return id
    }
}
