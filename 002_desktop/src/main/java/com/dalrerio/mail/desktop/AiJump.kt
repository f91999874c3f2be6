package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.MessageSummary

/**
 * Cross-screen jump: holds a count of AI-settings requests, a mail to open and
 * a draft to compose, so another screen can observe and act on them.
 */
object AiJump {
    /**
     * A counter rather than a flag, so every request changes the value and observers notice
     * repeated requests too.
     */
    var asked by mutableStateOf(0)
        private set

    fun settings() { asked++ }

    var open: MessageSummary? by mutableStateOf(null)
    var compose: Draft? by mutableStateOf(null)
}
