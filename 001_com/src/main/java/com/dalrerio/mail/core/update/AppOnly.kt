/*
 * Serializable download record; when decoded, only url and sha256 must be present, and the other
 * fields fall back to their defaults.
 */
package com.dalrerio.mail.core.update

import kotlinx.serialization.Serializable

@Serializable
data class AppOnly(
    val url: String,
    val sha256: String,
    val sizeMb: Int = 0,
    val base: String = "",
)
