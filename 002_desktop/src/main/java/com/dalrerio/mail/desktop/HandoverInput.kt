/*
 * Bundles a handover's name, password, keep set and note into one immutable value.
 */
package com.dalrerio.mail.desktop

internal data class HandoverInput(
    val name: String,
    val password: String,
    val keep: Set<String>,
    val note: String,
)
