package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/** One member of a group: who, under what name, with what role. */
@Serializable
data class MemberInfo(
    val loginId: String,
    val name: String,
    val role: Role,
    /** Presence text of the member; empty when unknown. */
    val presence: String = "",
)
