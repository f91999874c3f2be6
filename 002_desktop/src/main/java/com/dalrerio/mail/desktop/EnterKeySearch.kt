/*
 * Handles key events for a search field, submitting the typed query when Enter is pressed.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

internal class EnterKeySearch(
    private val query: MutableState<String>,
    private val searched: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // A blank query, such as "  ", is not submitted, and the key passes on.
        if (e.key == Key.Enter && query.value.isNotBlank()) {
            // The query is trimmed before it is stored, so " inbox " is searched as "inbox";
            // returning true marks the key as handled.
            searched.value = query.value.trim(); return true
        }
        return false
    }
}
