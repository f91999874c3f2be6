/*
 * Asks the given requester for focus and discards any thrown failure.
 */
package com.dalrerio.mail.desktop

import androidx.compose.ui.focus.FocusRequester

internal fun focusFirstFieldAgain(first: FocusRequester) {
    runCatching { first.requestFocus() }
}
