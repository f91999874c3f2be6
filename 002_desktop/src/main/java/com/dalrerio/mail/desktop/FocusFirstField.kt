package com.dalrerio.mail.desktop

import androidx.compose.ui.focus.FocusRequester

// Moves keyboard focus to the first field; a failed request is ignored.

internal fun focusFirstField(first: FocusRequester) {
    // requestFocus throws if the requester isn't attached to a field yet.
    runCatching { first.requestFocus() }
}
