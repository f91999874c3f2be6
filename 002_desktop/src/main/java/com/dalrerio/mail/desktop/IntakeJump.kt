package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Requests to jump to the intake, kept as a counter: each [go] bumps it, and
 * a reader acts on a value it hasn't seen yet.
 */
object IntakeJump {
    /** Bumped at each jump request. */
    var asked by mutableStateOf(0)
        private set

    /**
     * A counter, not a flag: repeated requests each read as new.
     */
    fun go() { asked += 1 }
}
