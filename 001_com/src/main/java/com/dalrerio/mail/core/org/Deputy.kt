/*
 * Serializable record linking forId to deputyId over the from–to Long span; note defaults to
 * empty.
 */
package com.dalrerio.mail.core.org

import kotlinx.serialization.Serializable

@Serializable
data class Deputy(
    val id: String,
    val forId: String,
    val deputyId: String,
    val from: Long,
    val to: Long,
    val note: String = "",
)
