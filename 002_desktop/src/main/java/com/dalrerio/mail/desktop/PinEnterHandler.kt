/*
 * Turns Enter on the PIN row into a PIN unlock: the handler checks the shared PIN text and wait
 * state, then passes them with the column scope and callbacks to unlockByPin.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Enter on the PIN row: run PIN unlock when the PIN looks complete and we are not in a wait.
internal class PinEnterHandler(
    private val pinState: MutableState<String>,
    private val waitState: MutableState<Long>,
    private val columnScope: ColumnScope,
    private val onUnlocked: () -> Unit,
    private val problemState: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // At least six characters are required, so a five-character PIN lets Enter fall through
        // unhandled; unlike the password handler, no checking flag is tested.
        if (e.key == Key.Enter && e.type == KeyEventType.KeyDown && pinState.value.length >= 6 &&
            waitState.value == 0L
        ) {
            unlockByPin(
                columnScope,
                pinState,
                onUnlocked,
                problemState,
                waitState,
            )
            return true
        }
        return false
    }
}
