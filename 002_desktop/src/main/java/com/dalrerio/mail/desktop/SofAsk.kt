/*
 * Sends the current text with the given zone to SofEvents.ask on the IO dispatcher, returning a
 * Result that holds any thrown failure for the caller.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.SofEvents
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sofAsk(zone: ZoneId, text: MutableState<String>) =
    withContext(Dispatchers.IO) {
        runCatching {
            SofEvents.ask(
                Ai.apiKey().orEmpty(),
                Ai.prefs.model,
                text.value,
                zone)
        }
    }
