/*
 * Loads a mail's full body off the main thread, then hands it to onText.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadMailText(
    m: MessageSummary,
    onText: (String) -> Unit,
    busy: MutableState<Boolean>,
) {
    val text = withContext(Dispatchers.IO) { fullTextOrEmpty(m) }
    // Cleared first, so an unreadable mail, which comes back as blank, still ends the busy state.
    busy.value = false
    if (text.isNotBlank()) onText(text)
}
