/*
 * Requests focus for the key field, ignoring any exception it throws.
 */
package com.dalrerio.mail.desktop

import androidx.compose.ui.focus.FocusRequester

internal suspend fun aiSettingsKeyFocus(keyField: FocusRequester) {
    runCatching { keyField.requestFocus() }
}
