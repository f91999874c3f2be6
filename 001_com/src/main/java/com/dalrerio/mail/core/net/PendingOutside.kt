package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/** 等待放行的一封外部邮件及其处理状态。 */
@Serializable
data class PendingOutside(
    val mail: OutsideMail,
    val state: String = "waiting",
    val note: String = "",
    val decidedAt: Long = 0L,
    val approver: String = "",
)
