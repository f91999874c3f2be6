package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

/**
 * Whether an intake rule is switched on and which senders it learns from: named senders,
 * anyone, or senders on the user's network.
 */
@Serializable
data class IntakeRule(
    /** The switch. Off means nothing is learned, regardless of the settings below. */
    val on: Boolean = false,

    /** Senders to learn from. Empty, with [anySender] and [network] false, means none. */
    val senders: List<String> = emptyList(),

    /** "From anyone". */
    val anySender: Boolean = false,

    /** "Only when on my network". */
    val network: Boolean = false,
) {
    /** Whether this rule can learn anything at all. */
    val active: Boolean
        get() = on && (anySender || network || senders.isNotEmpty())
}
