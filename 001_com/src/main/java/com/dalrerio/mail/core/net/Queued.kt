/*
 * Serializable record pairing a recipient with a NetMail; relayedAt defaults to zero.
 */
package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

@Serializable
data class Queued(
    val recipient: String,
    val mail: NetMail,
    val relayedAt: Long = 0,
)
