/*
 * Serializable record of one certificate or insurance entry; every field has a default, so partial
 * input still decodes.
 */
package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

@Serializable
data class IntakeCert(
    val insurance: Boolean = false,
    val name: String = "",

    val number: String = "",

    val party: String = "",

    val expires: Long = 0,
    val issued: Long = 0,
)
