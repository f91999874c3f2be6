package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/**
 * An invitation to join the network: a token, the login ID it is for,
 * and when it expires.
 */
@Serializable
data class Invitation(
    val token: String,
    val loginId: String,
    val expiresAt: Long,
)
