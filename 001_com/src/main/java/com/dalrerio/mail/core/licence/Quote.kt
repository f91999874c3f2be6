package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.plan.Gstin
import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Pricing
import com.dalrerio.mail.core.plan.Region
import com.dalrerio.mail.core.plan.RegionRule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A pro forma invoice, built from the price book in [com.dalrerio.mail.core.plan.Pricing] and
 * the application the client sent in.
 *
 * Intra-state supply in India takes CGST and SGST at 9% each; inter-state supply takes IGST
 * at 18%. Supply meant for export is invoiced without IGST when the seller has a Letter of
 * Undertaking, and the invoice carries the LUT number.
 *
 * Every amount is in minor units.
 */
object Quote {

    /** The price of one unit for one year, in minor units, as the price book states it. */
    fun unit(currency: String, what: String): Long {
        // A what other than VESSEL or NETWORK must be a PlanTier name. first() throws
        // NoSuchElementException when no row or add-on matches.
        val price: String = when (what) {
            "VESSEL" -> Pricing.ADD_ONS.first { it.name.startsWith("Vessel") }
                .let { if (currency == "INR") it.inr else it.usd }
            "NETWORK" -> Pricing.ADD_ONS.first { it.name.startsWith("Network") }
                .let { if (currency == "INR") it.inr else it.usd }
            else -> Pricing.ROWS.first { it.tier.name == what }
                .let { if (currency == "INR") it.inr else it.usd }
        }
        // The price book holds whole units as text, so every non-digit, such as a currency sign or
        // a thousands separator, is dropped before parsing; "1,200" becomes 1200, then 120000
        // minor units. A price with no digits at all gives 0.
        val digits = price.filter { it.isDigit() }.toLongOrNull() ?: 0
        return digits * 100
    }

    /** INR for a client priced in the India region, USD for everyone else. */
    fun currency(a: LicenceApplication): String {
        val region = RegionRule.forCompany(RegionRule.Claim(a.inIndia, a.gstin, a.country, true)).first
        return if (region == Region.INDIA) "INR" else "USD"
    }

    // ---- what the client is buying --------------------------------------------------

    data class Priced(
        val lines: List<ProFormaLine>,
        val currency: String,
        /**
         * Anything the order asked for that the prices cannot honour, such as a foreign-flag
         * vessel at the Indian price.
         */
        val problems: List<String>,
    )

    private fun tierOf(p: AppPlan): PlanTier = when (p) {
        AppPlan.PRO -> PlanTier.PRO
        /**
         * A Vessel plan is priced at the Business tier.
         */
        AppPlan.BUSINESS, AppPlan.VESSEL -> PlanTier.BUSINESS
        AppPlan.ENTERPRISE -> PlanTier.FLEET
    }

    /**
     * Whether a Network add-on is already included in the plan: always with Vessel, and with
     * Business or above from ten mailboxes. An included network is not priced again.
     */
    fun networkIncluded(plan: AppPlan, mailboxes: Int): Boolean = when {
        plan == AppPlan.VESSEL -> true
        tierOf(plan).atLeast(PlanTier.BUSINESS) && mailboxes >= 10 -> true
        else -> false
    }

    fun lines(a: LicenceApplication): Priced {
        val cur = currency(a)
        // The term is clamped to one to three years, so a request for 5 is billed as 3.
        val y = a.years.coerceIn(1, 3)
        val out = mutableListOf<ProFormaLine>()
        val problems = mutableListOf<String>()
        val period = "$y year" + if (y == 1) "" else "s"

        // A line with no quantity is left out; the amount covers every year of the period.
        fun add(text: String, qty: Int, unit: Long) {
            if (qty > 0) {
                // Example: a unit of 120000 for 4 mailboxes over 2 years gives 960000.
                out += ProFormaLine(text, qty, unit, y, unit * qty * y)
            }
        }

        when (a.clientType) {
            ClientType.PERSONAL, ClientType.OFFICE -> {
                val tier = tierOf(a.plan)
                // A personal client pays for at least one mailbox per address. An office pays for
                // at least one mailbox.
                val n = a.mailboxes.coerceAtLeast(
                    if (a.clientType == ClientType.PERSONAL) maxOf(1, a.addresses.size) else 1,
                )
                add(
                    "Eagle Mail ${a.plan.label} licence, $n mailbox${if (n == 1) "" else "es"}, $period",
                    n, unit(cur, tier.name),
                )
                // The included-network test uses n after the mailbox floor is applied, not the
                // mailbox count that was requested.
                if (a.network && !networkIncluded(a.plan, n)) {
                    add("Network add-on (one hub), $period", 1, unit(cur, "NETWORK"))
                }
            }
            ClientType.DIRECTOR -> {
                val tier = tierOf(a.plan)
                for (o in a.offices) {
                    val who = o.name.ifBlank { "office" }
                    add(
                        "Eagle Mail ${a.plan.label} licence, $who${if (o.director) " (Director)" else ""}, " +
                            "${o.mailboxes} mailbox${if (o.mailboxes == 1) "" else "es"}, $period",
                        o.mailboxes,
                        unit(cur, tier.name),
                    )
                    // Inclusion is judged per office, so each office's own mailbox count decides
                    // whether its hub is charged.
                    if (a.network && !networkIncluded(a.plan, o.mailboxes)) {
                        add("Network add-on, $who, $period", 1, unit(cur, "NETWORK"))
                    }
                }
            }
            // Here the plan is ignored: every vessel gets exactly one Vessel package line.
            ClientType.FLEET, ClientType.VESSEL -> {
                for (v in a.vessels) {
                    // The vessel is still priced at the INR Vessel price. The mismatch is only
                    // reported through problems.
                    if (cur == "INR" && RegionRule.forVessel(v.flag) != Region.INDIA) {
                        val who = v.name.ifBlank { "A vessel" }
                        problems += "$who is not Indian-flag: the India Vessel price does not " +
                            "apply. Ask the client to apply for it separately at the international price."
                    }
                    add(
                        "Eagle Mail Vessel package, ${v.name.ifBlank { "vessel" }} (IMO ${v.imo}), $period",
                        1, unit(cur, "VESSEL"),
                    )
                }
            }
        }
        return Priced(out, cur, problems)
    }

    // ---- tax ------------------------------------------------------------------------

    fun taxes(
        a: LicenceApplication,
        seller: SellerProfile,
        currency: String,
        subtotal: Long,
    ): Pair<List<ProFormaTax>, List<String>> {
        val notes = mutableListOf<String>()
        // A client not in India is treated as export supply.
        if (!a.inIndia) {
            // Export: no IGST when the seller has a LUT, IGST otherwise.
            if (seller.lut.isNotBlank()) {
                notes += "Supply meant for export under LUT ${seller.lut.trim()} without payment of IGST."
                return emptyList<ProFormaTax>() to notes
            }
            return listOf(ProFormaTax("IGST", 18, pct(subtotal, 18))) to notes
        }

        // The first two figures of a valid GSTIN are the buyer's state code; with no valid
        // GSTIN, the state named in the application is compared with the seller's state.
        val buyState = if (Gstin.isValid(a.gstin)) a.gstin.trim().take(2) else ""
        val intra = if (buyState.isNotEmpty()) {
            buyState == seller.stateCode.trim()
        } else {
            a.state.trim().equals(seller.state.trim(), ignoreCase = true)
        }
        return if (intra) {
            // CGST and SGST are each rounded from the subtotal, so their sum can differ from IGST
            // by one minor unit: a subtotal of 5 gives 0 + 0 intra-state but 1 as IGST.
            val half = pct(subtotal, 9)
            listOf(ProFormaTax("CGST", 9, half), ProFormaTax("SGST", 9, half)) to notes
        } else {
            listOf(ProFormaTax("IGST", 18, pct(subtotal, 18))) to notes
        }
    }

    /** Integer percentage of a minor-unit amount, rounded to the nearest minor unit. */
    private fun pct(amountMinor: Long, percent: Int): Long =
        Math.floorDiv(amountMinor * percent + 50, 100L)

    // ---- the document ---------------------------------------------------------------

    /**
     * Builds the invoice. [number], with the revision appended when there is one, is the
     * reference the client is asked to quote with the payment.
     */
    fun proForma(
        a: LicenceApplication,
        seller: SellerProfile,
        number: String,
        revision: Int,
        now: Long,
    ): ProForma {
        val priced = lines(a)
        // Tax is worked out once on the subtotal, not line by line.
        val sub = priced.lines.sumOf { it.amountMinor }
        val (taxList, taxNotes) = taxes(a, seller, priced.currency, sub)
        val total = sub + taxList.sumOf { it.amountMinor }

        val notes = buildList {
            addAll(taxNotes)
            // Number Q7 at revision 2 is quoted as "Q7-R2". Revision 0 adds nothing.
            add("Please quote $number${if (revision > 0) "-R$revision" else ""} with your payment.")
            add("The licence file is sent by mail once the payment has reached our bank.")
            add("This is a pro forma invoice, not a tax invoice. The tax invoice follows the payment.")
        }

        return ProForma(
            number = number,
            revision = revision,
            issued = now,
            validUntil = now + seller.validDays.coerceIn(1, 90) * 86_400_000L,
            currency = priced.currency,
            seller = seller,
            buyerName = a.legalName.trim(),
            buyerAddress = a.billingAddress.trim(),
            buyerCountry = a.country.trim(),
            buyerState = a.state.trim(),
            buyerGstin = a.gstin.trim().uppercase(),
            buyerEmail = a.contactEmail.trim(),
            clientRef = a.ref,
            poNumber = a.poNumber.trim(),
            lines = priced.lines,
            subtotalMinor = sub,
            taxes = taxList,
            totalMinor = total,
            notes = notes,
        )
    }

    /**
     * Where to send the money for this invoice: the seller's Indian bank, with the UPI id when
     * there is one, for INR; the seller's bank abroad for any other currency.
     */
    fun bankFor(pf: ProForma): String = if (pf.currency == "INR") {
        pf.seller.bankIndia.trim() + if (pf.seller.upi.isNotBlank()) "\nUPI: ${pf.seller.upi.trim()}" else ""
    } else {
        pf.seller.bankAbroad.trim()
    }

    // ---- amount in words ------------------------------------------------------------

    private val ONES = listOf(
        "", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine",
        "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
        "Seventeen", "Eighteen", "Nineteen",
    )
    private val TENS = listOf(
        "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety",
    )

    /**
     * Valid for 0..99 only. 0 gives an empty string, and 45 gives "Forty-Five".
     */
    private fun under100(n: Int): String =
        if (n < 20) ONES[n] else TENS[n / 10] + (if (n % 10 != 0) "-" + ONES[n % 10] else "")

    private fun under1000(n: Int): String = buildString {
        // Valid for 0..999 only. 305 gives "Three Hundred Five".
        if (n >= 100) append("${ONES[n / 100]} Hundred")
        val rest = n % 100
        if (rest > 0) {
            if (isNotEmpty()) append(' ')
            append(under100(rest))
        }
    }

    /** The amount in words: rupees and paise in the Indian system for INR, US dollars otherwise. */
    fun words(currency: String, minor: Long): String {
        // For example, 123456 minor units split into 1234 whole and 56 cents.
        val whole = minor / 100
        val cents = (minor % 100).toInt()
        val amount = if (whole == 0L) {
            "Zero"
        } else if (currency == "INR") {
            indianWords(whole)
        } else {
            westernWords(whole)
        }
        // Paise are spelled out in words, while US cents are written as digits.
        return if (currency == "INR") {
            "Rupees $amount" + (if (cents > 0) " and ${under100(cents)} Paise" else "") + " only"
        } else {
            "US Dollars $amount" + (if (cents > 0) " and $cents cents" else "") + " only"
        }
    }

    private fun indianWords(n: Long): String {
        val parts = mutableListOf<String>()
        // Indian grouping: a crore is 10^7 and a lakh 10^5, so 123456789 reads as 12 Crore, 34
        // Lakh, 56 Thousand and 789.
        val crore = n / 10_000_000
        val lakh = (n / 100_000 % 100).toInt()
        val thousand = (n / 1_000 % 100).toInt()
        val rest = (n % 1_000).toInt()
        // From 100 crore up, the crore count is itself spelled in the Indian system: 1234 crore
        // becomes "One Thousand Two Hundred Thirty-Four Crore".
        if (crore > 0) parts += (if (crore >= 100) indianWords(crore) else under100(crore.toInt())) + " Crore"
        if (lakh > 0) parts += under100(lakh) + " Lakh"
        if (thousand > 0) parts += under100(thousand) + " Thousand"
        if (rest > 0) parts += under1000(rest)
        return parts.joinToString(" ")
    }

    private fun westernWords(n: Long): String {
        val scales = listOf(1_000_000_000L to "Billion", 1_000_000L to "Million", 1_000L to "Thousand")
        var left = n
        val parts = mutableListOf<String>()
        for ((value, name) in scales) {
            if (left >= value) {
                parts += under1000((left / value).toInt()) + " " + name
                left %= value
            }
        }
        if (left > 0) parts += under1000(left.toInt())
        return parts.joinToString(" ")
    }

    // ---- as text --------------------------------------------------------------------

    /** A date as the invoice prints it, in Indian time. */
    fun day(at: Long): String = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).apply {
        // A fresh formatter is built on every call because SimpleDateFormat keeps mutable state
        // and cannot be shared between threads.
        timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    }.format(Date(at))

    /** The invoice as plain text. */
    fun text(pf: ProForma): String = buildString {
        append("PRO FORMA INVOICE ").append(pf.label).append('\n')
        append("Date: ").append(day(pf.issued)).append("   Valid until: ").append(day(pf.validUntil)).append('\n')
        append('\n')
        append("From: ").append(pf.seller.name)
        if (pf.seller.gstin.isNotBlank()) append(", GSTIN ").append(pf.seller.gstin)
        append('\n')
        append("To: ").append(pf.buyerName)
        if (pf.buyerGstin.isNotBlank()) append(", GSTIN ").append(pf.buyerGstin)
        append('\n')
        if (pf.clientRef.isNotBlank()) append("Your application: ").append(pf.clientRef).append('\n')
        if (pf.poNumber.isNotBlank()) append("Your purchase order: ").append(pf.poNumber).append('\n')
        append('\n')
        for (l in pf.lines) {
            // The unit price is shown per year. The amount covers the whole period named in the
            // line text.
            append("- ").append(l.text).append(": ")
                .append(l.quantity).append(" x ").append(ProForma.money(pf.currency, l.unitMinor))
                .append(" a year = ").append(ProForma.money(pf.currency, l.amountMinor)).append('\n')
        }
        append('\n')
        append("Subtotal: ").append(ProForma.money(pf.currency, pf.subtotalMinor)).append('\n')
        for (t in pf.taxes) {
            append(t.label).append(" ").append(t.ratePercent).append("%: ")
                .append(ProForma.money(pf.currency, t.amountMinor)).append('\n')
        }
        append("Total: ").append(pf.totalText).append('\n')
        append(words(pf.currency, pf.totalMinor)).append('\n')
        val bank = bankFor(pf)
        // When the seller has no bank details for this currency, the "Pay to" block is left out.
        if (bank.isNotBlank()) {
            append('\n').append("Pay to:\n").append(bank).append('\n')
        }
        append('\n')
        for (n in pf.notes) append(n).append('\n')
    }
}
