/*
 * Holds one vessel's details as a serializable value, with every field defaulting to empty or
 * zero.
 */
package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * The defaults make every property optional when kotlinx.serialization decodes, so missing fields
 * do not fail.
 */
@Serializable
data class AppVessel(
    val name: String = "",
    val imo: String = "",
    val flag: String = "",
    val domain: String = "",
    val addresses: List<String> = emptyList(),
    val devices: Int = 0,
)
