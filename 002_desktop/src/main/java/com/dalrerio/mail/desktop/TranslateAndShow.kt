package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** AI-translate the message off the UI thread and show the result in place. */
internal suspend fun translateAndShow(
    m: MessageSummary,
    d: MessageDetail?,
    text: String,
    translatedState: MutableState<String>,
    translating: MutableState<Boolean>,
) {
    // translateMessage turns failures into an error text, so the result is always shown.
    translatedState.value = withContext(Dispatchers.IO) {
        translateMessage(m, d, text)
    }
    // Cleared only after the result is stored.
    translating.value = false
}
