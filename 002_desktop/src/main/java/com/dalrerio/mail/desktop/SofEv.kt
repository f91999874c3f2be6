package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.SofEvent
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be omitted when decoding; omitted end and stop become null.
 */
@Serializable
data class SofEv(
    val event: String,
    val start: Long,
    val end: Long? = null,
    val byAi: Boolean = false,
    val stop: Boolean? = null,
)

/** A parsed statement-of-facts line as the register keeps it. */
fun SofEvent.toEv(): SofEv = SofEv(event, start, end, byAi)
