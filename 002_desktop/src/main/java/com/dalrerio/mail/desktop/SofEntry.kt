package com.dalrerio.mail.desktop

import kotlinx.serialization.Serializable

/**
 * A Statement of Facts entry: the vessel and port it concerns, and the
 * events it records.
 */
@Serializable
data class SofEntry(
    val id: String,
    val vessel: String,
    val port: String,
    val events: List<SofEv>,
    val at: Long,
    val source: String = "",
    val statement: String = "",
)
