package com.dalrerio.mail.vessel

/**
 * A clock change: when it happens, and the clock setting in minutes before
 * and after it.
 */
data class ClockChange(
    val at: Long,
    val fromMinutes: Int,
    val toMinutes: Int
)
