/*
 * Serializable organization unit record; mailbox defaults to empty and the private flag to false.
 */
package com.dalrerio.mail.core.org

import kotlinx.serialization.Serializable

@Serializable
data class Department(
    val id: String,
    val name: String,
    val code: String,
    val mailbox: String = "",
    val `private`: Boolean = false,
)
