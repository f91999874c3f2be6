package com.dalrerio.mail.core.plan

import java.util.Locale

/**
 * Which licence region a company or a vessel takes.
 *
 * One company takes one region only. International means any one of the reasons; India means
 * none of them applies.
 *
 * A vessel is placed by its flag: a vessel under the Indian flag is India, any other flag is
 * International.
 */
object RegionRule {

    data class Claim(
        val registeredInIndia: Boolean,
        val gstin: String,
        val billingCountry: String,
        val payingInRupees: Boolean,
    )

    /**
     * The result plus the reasons behind it (reasons come out in the order they are checked).
     */
    fun forCompany(c: Claim): Pair<Region, List<String>> {
        /**
         * All four checks always run, so every failing reason is listed; any single reason makes
         * the company International.
         */
        val reasons = buildList {
            if (!c.registeredInIndia) add("The company is not registered in India")
            if (!Gstin.isValid(c.gstin)) add("No valid GSTIN")
            // Accepts "India" or "IN" in any case, ignoring surrounding spaces.
            if (!c.billingCountry.trim().equals("India", true) &&
                !c.billingCountry.trim().equals("IN", true)
            ) {
                add("The billing address is outside India")
            }
            if (!c.payingInRupees) add("Payment is not in rupees")
        }
        return (if (reasons.isEmpty()) Region.INDIA else Region.INTERNATIONAL) to reasons
    }

    /**
     * Locale.ROOT keeps the match independent of the device language, which could otherwise change
     * how the letter i is uppercased. A blank or unknown flag is International.
     */
    fun forVessel(flag: String): Region =
        if (flag.trim().uppercase(Locale.ROOT) in setOf("INDIA", "IN", "IND", "INDIAN")) Region.INDIA
        else Region.INTERNATIONAL
}
