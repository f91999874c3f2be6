/*
 * Turns Enter in the password field into a password unlock: the handler reads the shared text,
 * wait and checking states and passes them, with the scope and callbacks, to unlockByPassword.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

// Enter on the password field: start the password unlock, guarded the same way as the button.
internal class PasswordEnterHandler(
    private val pinState: MutableState<String>,
    private val waitState: MutableState<Long>,
    private val checkingState: MutableState<Boolean>,
    private val onUnlocked: () -> Unit,
    private val scope: CoroutineScope,
    private val problemState: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown counts, so one press triggers once; a nonzero wait or a running check makes
        // Enter do nothing here.
        if (e.key == Key.Enter && e.type == KeyEventType.KeyDown && pinState.value.isNotEmpty() &&
            waitState.value == 0L && !checkingState.value
        ) {
            unlockByPassword(pinState, onUnlocked, scope, waitState, checkingState, problemState)
            return true
        }
        // False leaves other keys to the field.
        return false
    }
}
