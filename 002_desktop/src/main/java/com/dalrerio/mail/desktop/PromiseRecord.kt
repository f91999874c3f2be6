package com.dalrerio.mail.desktop

import kotlinx.serialization.Serializable

/**
 * One promise you made, persisted so it survives restarts. The id is random; byDay is the stated
 * deadline.
 */
@Serializable
data class PromiseRecord(
    val id: String,
    val what: String,
    val byDay: String,
    val to: String,
    val subject: String,
    val sentAt: Long,
    val done: Boolean = false,
)
