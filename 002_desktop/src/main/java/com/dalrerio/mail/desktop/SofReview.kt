/*
 * Runs sofAsk and routes its outcome into state: a non-empty event list goes to review, with
 * vessel and port read from the same text, while an empty list or a failure sets problem; working
 * clears afterwards.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.SofEvent
import com.dalrerio.mail.core.ai.SofEvents
import java.time.ZoneId

internal suspend fun sofReview(
    zone: ZoneId,
    text: MutableState<String>,
    review: MutableState<List<SofEvent>>,
    vessel: MutableState<String>,
    port: MutableState<String>,
    problem: MutableState<String>,
    working: MutableState<Boolean>,
) {
    sofAsk(zone, text)
        .onSuccess { events ->
            when {
                events.isNotEmpty() -> {
                    review.value = events
                    // Vessel and port are set only when events were found, so an empty result
                    // leaves their earlier values in place.
                    val (v, p) =
                        SofEvents.vesselPort(
                            "", text.value)
                    vessel.value = v
                    port.value = p
                }
                else -> problem.value = "Claude found no events in the text."
            }
        }
        .onFailure {
            problem.value = (it as? AiException)?.message
                ?: "AI did not work this time."
        }
    working.value = false
}
