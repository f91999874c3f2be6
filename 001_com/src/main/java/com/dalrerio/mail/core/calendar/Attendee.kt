package com.dalrerio.mail.core.calendar

import kotlinx.serialization.Serializable

/**
 * An attendee on a calendar event.
 *
 * [answer] is the RSVP state. [required] false = optional attendee.
 */
@Serializable
data class Attendee(
    val email: String,
    val name: String = "",
    val answer: Answer = Answer.NEEDS_ACTION,
    val required: Boolean = true,
)
