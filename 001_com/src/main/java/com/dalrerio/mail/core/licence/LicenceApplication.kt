package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * A customer's licence application: company details, contact, scope of the
 * licence, term, payment and the declarations the customer confirmed.
 */
@Serializable
data class LicenceApplication(
    val form: Int = 1,
    val ref: String = "",
    val created: Long = 0L,
    /** For a renewal, the ref of the licence being renewed; blank otherwise. */
    val renewalOf: String = "",
    // --- company ---
    val legalName: String = "",
    val tradingName: String = "",
    val registrationNo: String = "",
    val country: String = "",
    val state: String = "",
    val billingAddress: String = "",
    val gstin: String = "",
    val taxNo: String = "",
    // --- contact ---
    val contactName: String = "",
    val contactPosition: String = "",
    val contactEmail: String = "",
    val contactPhone: String = "",
    // --- scope ---
    val clientType: ClientType = ClientType.OFFICE,
    val plan: AppPlan = AppPlan.BUSINESS,
    val network: Boolean = false,
    val mailboxes: Int = 0,
    val devices: Int = 0,
    val offDevices: List<String> = emptyList(),
    val domains: List<String> = emptyList(),
    val addresses: List<String> = emptyList(),
    val offices: List<AppOffice> = emptyList(),
    val vessels: List<AppVessel> = emptyList(),
    // --- term ---
    val years: Int = 1,
    val startDate: String = "",
    val paymentMethod: String = "",
    val poNumber: String = "",
    // --- declarations ---
    val declCorrect: Boolean = false,
    val declAuthorised: Boolean = false,
    val declTerms: Boolean = false,
    val declMailKeepsWorking: Boolean = false,
    val notes: String = ""
) {
    /** The legal name, else the contact name, trimmed. */
    val name: String
        get() = legalName.ifBlank { contactName }.trim()

    /** A renewal cites the ref of the licence it extends. */
    val isRenewal: Boolean
        get() = renewalOf.isNotBlank()

    /**
     * Whether [country] names India, matched trimmed and lowercased against a
     * small set of accepted spellings.
     */
    val inIndia: Boolean
        get() = country.trim().lowercase() in setOf("india", "in", "ind", "bharat")
}
