package com.dalrerio.mail.desktop

import kotlinx.serialization.Serializable

/**
 * Stored noon picks: the picked values, stamped with when + how (AI or manual).
 */
@Serializable
data class NoonEntry(
    val values: List<String>,
    val byAi: Boolean = false,
    val at: Long = 0,
    val source: String = "",
)
