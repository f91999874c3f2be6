/*
 * Serializable record where id, from, to, subject and askedAt are required; state defaults to
 * "waiting" and the other fields to empty.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

@Serializable data class AdminOutside(
    val id: String,
    val from: String,
    val to: String,
    val subject: String,
    val askedAt: Long,
    val state: String = "waiting", val note: String = "", val hits: String = "",
    val cc: String = "", val body: String = ""
)
