package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * One line of the proforma invoice.
 */
@Serializable
data class ProFormaLine(
    val text: String,
    val quantity: Int,
    val unitMinor: Long,
    val years: Int,
    val amountMinor: Long,
)
