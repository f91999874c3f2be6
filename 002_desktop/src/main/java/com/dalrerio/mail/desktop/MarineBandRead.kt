package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.NoonReports
import com.dalrerio.mail.core.ai.NoonRow
import com.dalrerio.mail.core.ai.SofEvent
import com.dalrerio.mail.core.ai.SofEvents
import java.time.LocalDate
import java.time.ZoneId

/**
 * Reads a mail as a noon report by the rules. A usable row goes to [review]; otherwise [problem]
 * says so and the text stays in [unread] for the AI to try.
 */
internal fun marineBandReadNoon(
    subject: String,
    review: MutableState<NoonRow?>,
    problem: MutableState<String>,
    unread: MutableState<String>,
    text: String,
) {
    val row = NoonReports.parse(subject, text).let { r ->
        if (r.vessel.isBlank()) r.copy(vessel = MarineDesk.guessVesselPort(subject, text).first) else r
    }
    if (row.isUsable) { review.value = row; unread.value = "" }
    else { problem.value = "No position, speed, ETA or ROB found in this mail."; unread.value = text }
}

/**
 * Reads a mail as a statement of facts by the rules: its dated lines go to [events] with the
 * vessel and port guessed from the mail; with none, the text stays in [unread] for the AI.
 */
internal fun marineBandReadSof(
    zone: ZoneId,
    subject: String,
    guess: MutableState<Pair<String, String>?>,
    events: MutableState<List<SofEvent>>,
    problem: MutableState<String>,
    unread: MutableState<String>,
    text: String,
) {
    val found = SofEvents.parse(text, zone, LocalDate.now(zone))
    if (found.isEmpty()) { problem.value = "No dated and timed lines found in this mail."; unread.value = text; return }
    events.value = found
    guess.value = MarineDesk.guessVesselPort(subject, text)
    unread.value = ""
}
