/*
 * Serializable record of one mail on a group desk; the answer and escalation fields have defaults,
 * so they may be left out.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

@Serializable
data class DeskItem(
    val group: String,
    val mailId: String,
    val subject: String,
    val from: String,
    val at: Long,
    val answeredBy: String = "",
    val answeredAt: Long = 0,
    // 0 = sin escalar
    val escalatedAt: Long = 0,
)
