/*
 * Checks a licence application and returns its findings as a list of Check entries, each with an
 * id, a light (red, amber or green), a message and mostly the field it concerns. form works from
 * the application alone and adds red checks only. owner runs form first, so form's checks always
 * lead its list, then appends the tier, price, register, sender-proof, satellite-mail, notes and
 * start-date checks. Both get the requested domains and addresses from
 * ApplicationIntake.requested. Nothing is kept between calls: the register, customer id and time
 * are passed in by the caller.
 */
package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.plan.Gstin

/**
 * The checks on a licence application.
 *
 * [form] needs nothing but the application. [owner] also looks at the licence register.
 */
object ApplicationChecks {

    private fun domainOk(value: String): Boolean {
        val s = value.trim().lowercase().removePrefix("@")
        return s.matches(Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+$"))
    }

    /**
     * Every check that can be run on the application alone: missing fields, the GSTIN, the
     * contact's mail address, the parts of the client type, and what is to be bound to the licence.
     */
    fun form(a: LicenceApplication): List<Check> {
        val out = mutableListOf<Check>()
        // Local helper that appends a red check; note the order (id, field, text) here against
        // (id, light, text, field) in Check itself.
        fun red(id: String, field: String, text: String) =
            out.add(Check(id, Light.RED, text, field))

        if (a.legalName.isBlank()) red("legal", "legalName", "The legal name of the company or person is missing.")
        if (a.country.isBlank()) red("country", "country", "The country is missing.")
        if (a.billingAddress.isBlank()) red("address", "billingAddress", "The billing address is missing.")

        // A blank GSTIN is not an error here; owner turns a blank GSTIN for a client in India into
        // an amber check.
        if (a.gstin.isNotBlank() && !Gstin.isValid(a.gstin))
            red("gstin", "gstin", "GSTIN ${a.gstin.trim().uppercase()} fails the GSTIN check.")

        if (a.contactName.isBlank()) red("contact", "contactName", "The contact person's name is missing.")
        if (a.contactPosition.isBlank()) red("position", "contactPosition", "The contact person's position is missing.")
        if (!Addresses.looksValid(a.contactEmail)) red("email", "contactEmail", "The contact person's email is missing or not a mail address.")

        // Accepts 1, 2 or 3; zero or a negative number is red.
        if (a.years !in 1..3) red("years", "years", "Choose 1 or 2 years.")

        // Each branch adds only the checks for its own client type. The when is a statement, so a
        // type that no branch names adds nothing here.
        when (a.clientType) {
            ClientType.PERSONAL, ClientType.OFFICE -> {
                if (a.domains.isEmpty() && a.addresses.isEmpty())
                    red("bind", "domains", "Give the company mail domain, or the exact mail addresses.")
                if (a.mailboxes < 1) red("mailboxes", "mailboxes", "Give the number of mailboxes.")
                if (a.devices < 1) red("devices", "devices", "Give the number of devices (PCs and tablets, the Master included).")
                if (a.plan == AppPlan.VESSEL) red("plan", "plan", "The Vessel package is for a vessel: choose Single vessel or Fleet.")
                // Only PERSONAL is refused Enterprise outright; an OFFICE under 10 mailboxes is
                // caught by the tier check in owner.
                if (a.clientType == ClientType.PERSONAL && a.plan == AppPlan.ENTERPRISE)
                    red("plan", "plan", "Enterprise is for companies with 10 or more mailboxes.")
            }

            ClientType.DIRECTOR -> {
                if (a.offices.isEmpty()) red("offices", "offices", "List each office.")
                // Ids use the 0-based index and messages the 1-based number, so ids stay distinct
                // when names repeat or are blank: an unnamed second office gives id "office1" and
                // the text "Office 2 has no name."
                a.offices.forEachIndexed { i, o ->
                    val n = o.name.ifBlank { "Office ${i + 1}" }
                    if (o.name.isBlank()) red("office$i", "offices", "Office ${i + 1} has no name.")
                    if (!domainOk(o.domain)) red("officeDomain$i", "offices", "$n: give its mail domain (yourcompany.com).")
                    if (o.mailboxes < 1) red("officeMb$i", "offices", "$n: give the number of mailboxes.")
                    if (o.devices < 1) red("officeDev$i", "offices", "$n: give the number of devices.")
                }
                // Runs only when offices exist, so an empty list gets the single "offices" check;
                // none or two marked offices give red.
                if (a.offices.isNotEmpty() && a.offices.count { it.director } != 1)
                    red("director", "offices", "Mark exactly one office as the Director's office.")
                if (a.plan == AppPlan.VESSEL) red("plan", "plan", "Offices take Business or Enterprise.")
            }

            ClientType.FLEET, ClientType.VESSEL -> {
                if (a.vessels.isEmpty()) red("vessels", "vessels", "List the vessel.")
                // Cannot add a second "vessels" id alongside the empty-list check, since the two
                // conditions exclude each other.
                if (a.clientType == ClientType.VESSEL && a.vessels.size > 1)
                    red("vessels", "vessels", "Single vessel takes one vessel: choose Fleet for more.")
                a.vessels.forEachIndexed { i, v ->
                    val n = v.name.ifBlank { "Vessel ${i + 1}" }
                    if (v.name.isBlank()) red("vessel$i", "vessels", "Vessel ${i + 1} has no name.")
                    // A blank IMO reads "IMO number fails the IMO check digit."
                    if (!Imo.valid(v.imo)) red("imo$i", "vessels", "$n: IMO ${v.imo.ifBlank { "number" }} fails the IMO check digit.")
                    if (v.domain.isBlank() && v.addresses.isEmpty())
                        red("vesselBind$i", "vessels", "$n: give the ship's mail domain or addresses.")
                    if (v.devices < 1) red("vesselDev$i", "vessels", "$n: give the number of devices on board.")
                }
            }
        }

        // What is to be bound to the licence: no shared provider domains, only well-formed domains and addresses.
        val (domains, addresses) = ApplicationIntake.requested(a)
        // Each id carries the domain, so every offending domain gets its own check. A shared
        // domain that is also malformed gets both checks.
        domains.filter { SharedProviders.isShared(it) }.forEach {
            red("shared-$it", "domains", "$it is shared by millions of people: give the exact addresses instead.")
        }
        domains.filterNot { domainOk(it) }.forEach { red("domain-$it", "domains", "$it is not a mail domain.") }
        addresses.filterNot { Addresses.looksValid(it) }.forEach { red("addr-$it", "addresses", "$it is not a mail address.") }

        // All four declarations must be true; any one missing gives one red check.
        if (!a.declCorrect || !a.declAuthorised || !a.declTerms || !a.declMailKeepsWorking)
            red("decl", "declarations", "Tick all four declarations.")

        return out
    }

    /**
     * Everything, as the owner sees it: the [form] checks, plus the tier, the price, the register
     * (renewals and clashes with licences already issued), the proof of the sender, satellite-mail
     * domains, and the client's notes and start date.
     */
    fun owner(a: LicenceApplication, source: AppSource, register: LicenceRegister,
              customerId: String, now: Long): List<Check> {
        val out = mutableListOf<Check>()
        out.addAll(form(a))

        // Director applications sum their offices (4 and 7 mailboxes make 11); every other type
        // uses the application's own count.
        val total = if (a.clientType == ClientType.DIRECTOR) a.offices.sumOf { it.mailboxes } else a.mailboxes

        // Fleet and vessel applications are exempt. A director with offices of 4 and 5 mailboxes
        // on Enterprise has a total of 9 and gets red.
        if (a.plan == AppPlan.ENTERPRISE && a.clientType != ClientType.FLEET && a.clientType != ClientType.VESSEL && total < 10)
            out += Check("tier", Light.RED,
                "Enterprise starts at 10 mailboxes; this asks for $total. Offer Business, or ask how many mailboxes.", "plan")

        // 50 or more mailboxes is priced by agreement.
        if (total >= 50)
            // Exactly 50 already counts.
            out += Check("big", Light.AMBER,
                "$total mailboxes: 50 or more is priced by agreement. Check the price before the pro forma.", "mailboxes", true)

        // Every problem the quote finds is a red check.
        Quote.lines(a).problems.forEachIndexed { i, p -> out += Check("price$i", Light.RED, p, "vessels") }

        // Only for a client in India; outside India a blank GSTIN adds nothing.
        if (a.inIndia && a.gstin.isBlank())
            out += Check("nogstin", Light.AMBER,
                "No GSTIN: the international price in US dollars applies, with GST by the client's state.", "gstin", true)

        if (a.network && a.clientType in setOf(ClientType.FLEET, ClientType.VESSEL))
            out += Check("netvessel", Light.AMBER, "The Vessel package already includes the network: no add-on is charged.", "plan", true)

        if (a.isRenewal) {
            // The lookup uses the trimmed, uppercased id, but the red message shows renewalOf as
            // typed. The body!! in the green branch is reached only after the first branch has
            // ruled out a null body.
            val l = register.licence(a.renewalOf.trim().uppercase())
            when {
                l == null || l.body == null -> out += Check("renewal", Light.RED, "Licence ${a.renewalOf} is not in the register.", "renewalOf")
                !l.active -> out += Check("renewal", Light.RED, "Licence ${l.id} is ${l.status}.", "renewalOf")
                else -> out += Check("renewal", Light.GREEN, "Renewal or more seats for ${l.id} (${l.body!!.customer}).")
            }
        }

        val (domains, addresses) = ApplicationIntake.requested(a)
        // One clash check per binding. Where there are vessels, each IMO gives its own binding.
        val imos = a.vessels.map { it.imo.filter(Char::isDigit) }.filter { it.isNotEmpty() }
        // IMOs keep digits only, so "IMO 9074729" becomes "9074729". Every binding carries the
        // same domains and addresses. With no vessels, or no digits in any IMO, one binding
        // without an IMO is checked.
        val bindings = if (imos.isEmpty())
            listOf(CompanyLicence.Binding(domains.toList(), addresses.toList()))
        else imos.map { CompanyLicence.Binding(domains.toList(), addresses.toList(), it) }
        // distinct drops identical clash messages from several bindings before numbering, so the
        // clash ids run 0, 1, 2 without gaps.
        bindings.mapNotNull { register.clash(customerId, it, now) }.distinct()
            .forEachIndexed { i, c -> out += Check("clash$i", Light.RED, c, "domains") }

        // NONE adds nothing when no domains are requested, so address-only applications get no
        // proof check.
        when (source.proof) {
            Proof.VERIFIED ->
                out += Check("proof", Light.GREEN, "Sent from ${source.originalFrom}: on the licence, sender check passed.")
            Proof.SENDER_ONLY ->
                out += Check("proof", Light.AMBER, "Sent from ${source.originalFrom}, but the sender check could not be read (a normal forward). Next time use Forward as attachment.", "", true)
            Proof.OTHER_SENDER ->
                out += Check("proof", Light.AMBER, "Sent from ${source.originalFrom.ifBlank { "an unknown address" }}, which is not on the licence. Make sure the domain is theirs before you sign.", "", true)
            Proof.NONE ->
                if (domains.isNotEmpty())
                    out += Check("proof", Light.AMBER, "No mail shows that ${domains.joinToString()} is theirs. Check it before you sign.", "", true)
        }

        // Each domain, of the vessels and of the company, that SatelliteMail warns about gets an amber check.
        (a.vessels.map { it.domain } + a.domains)
            .filter { it.isNotBlank() }.distinct()
            .forEach { d ->
                SatelliteMail.warning(d)?.let {
                    out += Check("satmail-$d", Light.AMBER,
                        "$it Bind the licence to the exact addresses, or make sure the domain is the ship owner's own.",
                        "vessels", true)
                }
            }

        // Trimmed and cut to 300 characters before being shown.
        if (a.notes.isNotBlank())
            out += Check("notes", Light.AMBER, "The client's note: ${a.notes.trim().take(300)}", "notes", true)

        if (a.startDate.isNotBlank())
            // The date is not parsed; any non-blank text is repeated as given.
            out += Check("start", Light.AMBER, "Wants to start on ${a.startDate}: the licence starts the day it is signed.", "startDate", true)

        return out
    }
}
