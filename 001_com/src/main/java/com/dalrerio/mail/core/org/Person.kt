/*
 * Holds a serializable person record whose active and leftAt fields default to true and 0.
 */
package com.dalrerio.mail.core.org

import kotlinx.serialization.Serializable

/**
 * Because of the defaults, decoding accepts input that omits active or leftAt.
 */
@Serializable
data class Person(
    val id: String,
    val name: String,
    val address: String,
    val positionId: String,
    val active: Boolean = true,
    val leftAt: Long = 0,
)
