package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * Where an application came from, plus the [Proof] attached to it.
 * Every field but [kind] is optional and falls back to an empty value.
 */
@Serializable
data class AppSource(
    val kind: String,
    val from: String = "",
    val originalFrom: String = "",
    val subject: String = "",
    val messageId: String = "",
    val received: Long = 0,
    val proof: Proof = Proof.NONE,
    val clientEmail: String = "",
    val fileName: String = "",
)
