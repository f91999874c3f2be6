package com.dalrerio.mail.desktop

import androidx.compose.ui.focus.FocusRequester

// Best effort only: a failure to take focus is ignored, we never throw.
internal fun requestFieldFocus(field: FocusRequester) {
    // requestFocus can throw when the requester is not yet attached to a composable.
    runCatching { field.requestFocus() }
}
