/*
 * Status snapshot for one login and its devices; unlike DeskItem, it is not marked serializable.
 */
package com.dalrerio.mail.core.net

data class DeviceHealth(
    val loginId: String,
    val name: String,
    val online: Boolean,
    val lastSeenAt: Long,
    val queued: Int,
    val devices: Int,
    val locked: Boolean,
    val standby: Boolean,
    val remote: Boolean = false,
)
