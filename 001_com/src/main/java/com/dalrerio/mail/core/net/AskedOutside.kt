package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * 一次要在外部完成、需要用户回复的请求。
 *
 * [mail] 是请求本身，[state] 记用户的回复（默认空串），[note] 是附带的文字，[at] 是附带的数值。
 */
@Serializable
data class AskedOutside(
    val mail: OutsideMail,
    val state: String = "",
    val note: String = "",
    val at: Long = 0L,
)
