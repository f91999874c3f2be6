package com.dalrerio.mail.desktop

import kotlinx.serialization.Serializable

/**
 * The owner's settings. Every field has a default, so missing keys
 * deserialize to it and defaults are left out when encoding.
 */
@Serializable
data class OwnerPrefs(
    val enabled: Boolean = false,
    val startAfter: Long = 0,
    val supportAddress: String = "",
    val lastScan: Long = 0,
)
