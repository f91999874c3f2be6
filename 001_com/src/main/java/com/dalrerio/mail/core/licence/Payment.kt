package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * One payment recorded against the licence.
 */
@Serializable
data class Payment(
    val amountMinor: Long,
    val currency: String,
    val date: String,
    val method: String,
    val reference: String,
    val evidence: String,
    /** Why the payment exists, as free text; empty when not given. */
    val reason: String = "",
    /** The proforma invoice number this payment belongs to; empty when not given. */
    val proForma: String = "",
)
