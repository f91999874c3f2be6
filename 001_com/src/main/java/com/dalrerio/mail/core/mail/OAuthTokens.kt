package com.dalrerio.mail.core.mail

import kotlinx.serialization.Serializable

/** OAuth tokens of a signed-in account. */
@Serializable
data class OAuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val email: String = "",
)
