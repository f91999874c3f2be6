/*
 * Builds plain-text requests as subject-and-body pairs, subject first. newRequest works from raw
 * company, mailbox and IMO entries. renewalRequest works from an existing CompanyLicence.Body.
 * Plan names get their labels from PlanSpec.parse, and end dates are formatted by
 * LicenceRegister.fmt.
 */
package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.plan.PlanSpec

/** Plain-text forms used by the register. */
object LicenceRegisterText {
    const val TO = "info@company.example"

    fun planLabel(plan: String): String = PlanSpec.parse(plan).label

    /** Subject and body for a request to issue a new licence. */
    fun newRequest(company: String, mailboxes: List<String>, imo: String, seats: Int, plan: String): Pair<String, String> {
        // A domain is the text after the last '@', lowercased, with empties dropped and duplicates
        // removed; a mailbox without '@' counts as its whole text.
        val doms = mailboxes.map { it.substringAfterLast('@').lowercase() }.filter { it.isNotEmpty() }.distinct()
        // A blank company name falls back to the first mailbox for the subject, or to nothing when
        // there are no mailboxes.
        val who = company.ifBlank { mailboxes.firstOrNull().orEmpty() }
        val subject = "Eagle Mail licence request · $who"
        val sb = StringBuilder()
        sb.append("Hello,\n\nPlease issue an Eagle Mail licence.\n\n")
        sb.append("Company or name: $company\n")
        // Shared providers license by exact address, own domains by the domain.
        val shared = doms.filter { SharedProviders.isShared(it) }.toSet()
        // With one shared-provider mailbox and two on one own domain, the body lists that own
        // domain once and the one full address.
        val own = doms - shared
        if (own.isNotEmpty()) sb.append("Mail domain: ${own.joinToString(", ")}\n")
        // Full addresses keep their original case and order and are not deduplicated.
        val addresses = mailboxes.filter { it.substringAfterLast('@').lowercase() in shared }
        if (addresses.isNotEmpty()) sb.append("Mail addresses: ${addresses.joinToString(", ")}\n")
        if (imo.isNotBlank()) sb.append("Vessel IMO: $imo\n")
        sb.append("Plan: ${planLabel(plan)}\n")
        sb.append("Devices (PCs and tablets, the Master included): $seats\n")
        sb.append("\nThis mail is sent from a mailbox on the domain above, which confirms it is ours.\n\nThank you.")
        return subject to sb.toString()
    }

    /** Subject and body for a renewal or seat-increase request, prefilled from this body. */
    fun renewalRequest(b: CompanyLicence.Body, seatsWanted: Int = b.seats, wants: String = ""): Pair<String, String> {
        // Only a count above the current seats makes this a seat request; an equal or lower count
        // is sent as a renewal and omits Seats wanted, so 5 seats wanting 8 asks for more, but
        // wanting 3 renews.
        val add = seatsWanted > b.seats
        val subject = "Eagle Mail licence ${b.licence} · ${if (add) "more seats" else "renewal"} · ${b.customer}"
        val sb = StringBuilder()
        sb.append("Hello,\n\n")
        sb.append(if (add) "Please add seats to the Eagle Mail licence below.\n\n" else "Please renew the Eagle Mail licence below.\n\n")
        sb.append("Licence ID: ${b.licence} (file ${b.seq})\n")
        sb.append("Customer: ${b.customer}\n")
        sb.append("Plan: ${b.spec.label}\n")
        sb.append("Bound to: ${b.bind.label}\n")
        sb.append("Seats now: ${b.seats}\n")
        if (add) sb.append("Seats wanted: $seatsWanted\n")
        // Perpetual licences show no end date, so until is never formatted for them.
        sb.append(if (b.perpetual) "Ends: no end date\n" else "Ends: ${LicenceRegister.fmt(b.until)}\n")
        if (wants.isNotBlank()) sb.append("Please add: ${wants}\n")
        sb.append("\nThank you.")
        return subject to sb.toString()
    }
}
