/*
 * Sends the state's current text to NoonReports.ask on the IO dispatcher, returning a Result so
 * thrown failures reach the caller's onFailure instead of escaping.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.NoonReports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun noonAsk(text: MutableState<String>) =
    withContext(Dispatchers.IO) {
        runCatching {
            NoonReports.ask(
                Ai.apiKey().orEmpty(),
                Ai.prefs.model,
                "",
                text.value)
        }
    }
