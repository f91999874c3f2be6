/*
 * Serializable record of a reset request where only loginId and askedAt are required, and the
 * approval fields default to zero or empty strings.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

@Serializable
data class ResetRequest(
    val loginId: String,
    val askedAt: Long,
    val approvedAt: Long = 0,
    val approvedBy: String = "",
    val device: String = "",
)
