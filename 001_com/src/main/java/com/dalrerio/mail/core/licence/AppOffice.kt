/*
 * Holds one office's details as a serializable value.
 */
package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx can decode input that lacks any field.
 */
@Serializable
data class AppOffice(
    val name: String = "",
    val city: String = "",
    val domain: String = "",
    val mailboxes: Int = 0,
    val devices: Int = 0,
    val director: Boolean = false,
)
