package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/** One paired device. */
@Serializable data class LegacyDevice(
    val deviceId: String,
    val loginId: String,
    val tokenHash: String,
    val name: String,
    val pairedAt: Long,
)
