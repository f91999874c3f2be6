/*
 * Holds the seller's identity, tax, contact, payment and forwarding details as one serializable
 * value, with defaults for every field.
 */
package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * A field missing from decoded data takes its default, so validDays becomes 15.
 */
@Serializable
data class SellerProfile(
    val name: String = "Harborline Freight Company",
    val address: String = "",
    val state: String = "Kerala",
    val stateCode: String = "32",
    val gstin: String = "",
    val email: String = "info@harborline.example",
    val phone: String = "",
    val bankIndia: String = "",
    val upi: String = "",
    val bankAbroad: String = "",
    val lut: String = "",
    val forwardsFrom: String = "info@harborline.example",
    val validDays: Int = 15,
)
