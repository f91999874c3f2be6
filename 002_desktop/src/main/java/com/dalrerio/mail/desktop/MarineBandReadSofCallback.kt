/*
 * Builds a text callback that forwards the read text to marineBandReadSof along with the fixed
 * zone, subject and states.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.SofEvent
import java.time.ZoneId

/**
 * Parameters are reordered to match marineBandReadSof, with the text passed last.
 */
private fun marineBandReadSofCallback(events: MutableState<List<SofEvent>>, problem: MutableState<String>,  subject: String,  guess: MutableState<Pair<String, String>?>, unread: MutableState<String>,  zone: ZoneId): (String) -> Unit = { text: String ->
    marineBandReadSof(zone, subject, guess, events, problem, unread, text)
}
