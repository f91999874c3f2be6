package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/** Summary of a handover pack. */
@Serializable
data class HandoverPackInfo(
    val loginId: String,
    val fromName: String,
    val madeAt: Long,
    val mails: Int,
    val leftOut: Int,
    val filesLeftOut: Int,
    val notes: String,
    val device: String = "",
)
