/*
 * Serializable timed event where only end may be omitted, decoding as null.
 */
package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

@Serializable
data class IntakeEvent(
    val event: String,
    val start: Long,
    val end: Long? = null,
)
