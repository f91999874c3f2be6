package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.plan.PlanTier
import com.dalrerio.mail.core.plan.Pricing

/** The plans as the setup wizard offers them, from the price list. */
object PlanCatalog {
    private fun row(t: PlanTier) = Pricing.ROWS.firstOrNull { it.tier == t }

    fun name(t: PlanTier): String = t.label

    /** The yearly list price per mailbox spread over the months, for example "$7.42" for $89; a
     *  tier off the price list is by enquiry. */
    fun monthlyUsd(t: PlanTier): String {
        val yearly = row(t)?.usd ?: return "By enquiry"
        val usd = yearly.removePrefix("$").toDoubleOrNull() ?: 0.0
        return "$" + String.format(java.util.Locale.ROOT, "%.2f", usd / 12)
    }

    /** What the tier adds over the one below it. */
    fun featureSummary(t: PlanTier): String =
        row(t)?.features?.joinToString(", ") { it.label }.orEmpty()
}
