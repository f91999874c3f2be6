/*
 * Serializable handover record; fields with defaults may be missing from decoded input and then
 * take zero, an empty list or false.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

@Serializable
data class HandoverRecord(
    val loginId: String,
    val fromName: String,
    val toName: String,
    val at: Long,
    val by: String,
    val mails: Int = 0,
    val keptDevices: Int = 0,
    val unpairedDevices: Int = 0,
    val openWork: List<String> = emptyList(),
    val resetApproved: Boolean = false
)
