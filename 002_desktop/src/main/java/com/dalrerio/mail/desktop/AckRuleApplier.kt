/*
 * Applies a company acknowledgement rule matched on the subject to the compose fields and writes a
 * note describing it into ruleNote.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.ack.AckLevel
import com.dalrerio.mail.core.text.Words

private fun applyAckRule(
    acksAllowed: Boolean,
    ackTouched: MutableState<Boolean>,
    subject: MutableState<String>,
    ackLevel: MutableState<AckLevel?>,
    dueDays: MutableState<String>,
    safety: MutableState<Boolean>,
    withRef: MutableState<Boolean>,
    ruleNote: MutableState<String>
) {
// Skipped when acks are off or the user has already set ack options, so a manual choice is never
// overwritten.
if (acksAllowed && !ackTouched.value) {
    val r = AckDesk.ruleFor(subject.value)
    // With no match, a note left from an earlier rule resets only level and safety, while dueDays
    // and withRef stay as they are.
    if (r != null) {
        ackLevel.value = r.level
        dueDays.value = r.days.toString()
        safety.value = r.safety
        withRef.value = true
        ruleNote.value = "Company rule \"${r.words}\": ${r.level.label} within " +
            Words.n(r.days, "day") +
            if (r.safety) ", overdue goes to the DPA." else "."
    } else if (ruleNote.value.isNotEmpty()) { ackLevel.value = null; safety.value = false; ruleNote.value = "" }
}
}
