package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Stamps the time of every pointer event, seen in the Initial pass before any child consumes it.
internal suspend fun AwaitPointerEventScope.awaitIdleInput(lastInput: MutableState<Long>) {
    // Never returns normally; the loop ends only when the enclosing pointer input coroutine is
    // cancelled.
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial)
        lastInput.value = System.currentTimeMillis()
    }
}
