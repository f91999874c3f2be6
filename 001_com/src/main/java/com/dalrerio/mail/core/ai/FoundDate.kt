package com.dalrerio.mail.core.ai

/**
 * A date found in a mail: what kind it is, its title, when it starts,
 * where it takes place and the sentence it was found in. [byAi] marks
 * dates found by the AI rather than the plain parser.
 */
data class FoundDate(
    val kind: String,
    val title: String,
    val start: Long,
    val allDay: Boolean,
    val place: String,
    val sentence: String,
    val byAi: Boolean = false,
)
