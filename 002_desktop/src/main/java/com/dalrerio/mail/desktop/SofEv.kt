package com.dalrerio.mail.desktop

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
