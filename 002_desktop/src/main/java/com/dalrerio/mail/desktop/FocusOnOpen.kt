/*
 * Chooses the initial focus: the To field when it is blank, otherwise the body.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange

internal fun focusOnOpen(
    to: MutableState<String>,
    toFocus: FocusRequester,
    selection: MutableState<TextRange>,
    bodyFocus: FocusRequester
) {
// Whitespace-only counts as blank. In the body case the caret goes to the start, and runCatching
// swallows any exception requestFocus throws.
if (to.value.isBlank()) runCatching { toFocus.requestFocus() }
    else { selection.value = TextRange(0); runCatching { bodyFocus.requestFocus() } }
}
