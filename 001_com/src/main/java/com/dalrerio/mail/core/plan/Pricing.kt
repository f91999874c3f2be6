/*
 * Holds the pricing table as fixed data: one row per tier, with prices kept as display strings in
 * dollars and rupees, plus add-ons priced outside any tier. Each row's features come from
 * featuresOf, which picks Feature entries by tier. cumulative joins the features of every row
 * whose tier the given tier reaches through atLeast.
 */
package com.dalrerio.mail.core.plan

/** The pricing page: what each tier costs and what it includes. */
object Pricing {

    /**
     * Prices are text for display, so the free tier puts "Free" in both price columns and leaves
     * unit empty.
     */
    data class Row(
        val tier: PlanTier,
        val usd: String,
        val inr: String,
        val unit: String,
        val features: List<Feature>,
    )

    /**
     * Listed from FREE to FLEET, and cumulative keeps this order, so lower tiers' features come
     * first.
     */
    val ROWS: List<Row> = listOf(
        Row(PlanTier.FREE, "Free", "Free", "", featuresOf(PlanTier.FREE)),
        Row(PlanTier.PRO, "$39", "₹1,999", "per mailbox per year",
            featuresOf(PlanTier.PRO)),
        Row(PlanTier.BUSINESS, "$89", "₹3,999", "per mailbox per year",
            featuresOf(PlanTier.BUSINESS)),
        Row(PlanTier.FLEET, "$99", "₹4,499",
            "per mailbox per year, 10 to 49 mailboxes; 50 or more by enquiry",
            featuresOf(PlanTier.FLEET)),
    )

    /** Additional items, priced separately from a per-mailbox tier. */
    val ADD_ONS: List<AddOn> = listOf(
        AddOn(
            name = "Vessel package",
            usd = "$599", inr = "₹29,999", unit = "per vessel or site per year",
            note = "Business depth for one vessel or remote site. India price " +
                "for Indian-flag vessels, or for a site of a company with a GSTIN."
        ),
        AddOn(
            name = "Network add-on",
            usd = "$299", inr = "₹14,999", unit = "per hub per year",
            note = "The ship or office network on one Master or office PC."
        ),
    )

    data class AddOn(
        val name: String,
        val usd: String,
        val inr: String,
        val unit: String,
        val note: String,
    )

    /**
     * Features of exactly this tier, in declaration order; the list is empty if none match.
     */
    fun featuresOf(tier: PlanTier): List<Feature> =
        Feature.entries.filter { it.tier == tier }

    /** Everything a tier includes, counting every tier below it. */
    fun cumulative(tier: PlanTier): List<Feature> =
        ROWS.filter { tier.atLeast(it.tier) }.flatMap { it.features }

    /** The mailbox for enquiries. */
    const val ENQUIRIES = "info@company.example"
}
