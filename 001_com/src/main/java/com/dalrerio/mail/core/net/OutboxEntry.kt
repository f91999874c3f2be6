package com.dalrerio.mail.core.net

import kotlinx.serialization.Serializable

/** One queued outbound item. */
@Serializable
data class OutboxEntry(
    val mail: NetMail? = null,
    val outside: OutsideMail? = null
)
