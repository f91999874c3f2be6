package com.dalrerio.mail.core.org

import kotlinx.serialization.Serializable

/**
 * A named position, optionally tied to a department, and the powers it grants.
 */
@Serializable
data class Position(
    val id: String,
    val title: String,
    val departmentId: String? = null,
    val powers: Set<Power> = emptySet(),
    /** True for the head of a department. */
    val head: Boolean = false,
    val main: Boolean = false,
)
