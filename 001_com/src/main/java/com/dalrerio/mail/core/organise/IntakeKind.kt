/*
 * Serializable set of intake categories, each with a singular and a plural display label.
 */
package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

/** The four things the intake understands. */
@Serializable
enum class IntakeKind(val label: String, val plural: String) {
    /**
     * Serialization uses the constant names, not these labels.
     */
    NOON("Noon report", "Noon reports"),
    SOF("Statement of facts", "SOFs (stoppages and laytime events)"),
    CERTIFICATE("Certificate", "Certificates and insurance"),
    INVOICE("Invoice", "Invoices for the quote check"),
}
