package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * Group description.
 *
 * address:    the group address
 * name/members: the group name and its member list
 * role:       the posting-role flag
 * head:       the admin name
 * replyHours: the reply deadline in hours
 */
@Serializable
data class GroupInfo(
    val address: String,
    val name: String,
    val members: List<String>,
    val role: Boolean = false,
    val head: String = "",
    val replyHours: Int = 24,
)
