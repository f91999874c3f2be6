package com.dalrerio.mail.desktop

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The keyboard-shortcut bus: a process-wide channel that shortcut events are
 * posted to and that listeners collect from.
 */
object Keys {
    /**
     * With no replay, events posted while nothing collects are lost; eight slots absorb slow
     * collectors.
     */
    private val flow = MutableSharedFlow<Shortcut>(extraBufferCapacity = 8)
    val events: SharedFlow<Shortcut> = flow

    /** false when the buffer is full and the event was not accepted */
    fun emit(s: Shortcut) = flow.tryEmit(s)
}
