package com.dalrerio.mail.core.plan

/**
 * What a user's account grants, parsed from a plan string.
 * A malformed or missing plan reads as the free tier.
 *
 * Grammar: `TIER[+ADDON...][;MB=n]`. The `ENTERPRISE` token is the Fleet tier;
 * `VESSEL` is the Business tier plus the vessel-package add-on. Both parse.
 */
data class PlanSpec(
    val tier: PlanTier,
    val addOns: Set<AddOn>,
    val mailboxes: Int,
    /** The plan string, trimmed and upper-cased. */
    val raw: String,
) {
    enum class AddOn(val label: String) { VESSEL("Vessel package"), NETWORK("Network add-on") }

    /**
     * Whether Hub is in this plan: always on [PlanTier.FULL], with the network or
     * vessel add-on, or on Business or higher once the plan has at least
     * [HUB_FREE_FROM_MAILBOXES] mailboxes.
     */
    val hubIncluded: Boolean
        get() = tier == PlanTier.FULL ||
            AddOn.NETWORK in addOns ||
            AddOn.VESSEL in addOns ||
            (tier.atLeast(PlanTier.BUSINESS) && mailboxes >= HUB_FREE_FROM_MAILBOXES)

    /** A short human label, e.g. "Pro + Vessel package, 10 mailboxes". */
    val label: String
        get() = buildString {
            append(tier.label)
            addOns.sortedBy { it.ordinal }.forEach { append(" + ").append(it.label) }
            if (mailboxes > 0) append(", ").append(mailboxes).append(if (mailboxes == 1) " mailbox" else " mailboxes")
        }

    companion object {
        /** Mailbox count from which a Business-or-higher plan includes Hub. */
        const val HUB_FREE_FROM_MAILBOXES = 10

        fun parse(plan: String): PlanSpec {
            // Upper-casing first makes the whole string case-insensitive. The segment before the
            // first ';' holds the tier and add-ons, and the later segments are options. An empty
            // string still yields one empty segment, so first() cannot throw.
            val parts = plan.trim().uppercase().split(';').map { it.trim() }
            // Dropping empty tokens lets "PRO++NETWORK" or a trailing '+' still parse.
            val first = parts.first().split('+').map { it.trim() }.filter { it.isNotEmpty() }
            val head = first.firstOrNull().orEmpty()
            // An unrecognised or empty head falls to FREE rather than failing.
            val tier = when(head) {
                "ENTERPRISE" -> PlanTier.FLEET
                "VESSEL" -> PlanTier.BUSINESS   // vessel == business + bundle
                else -> PlanTier.entries.firstOrNull { it.name == head } ?: PlanTier.FREE
            }
            val addOns = HashSet<AddOn>().apply {
                if (head == "VESSEL") add(AddOn.VESSEL)
                // Unknown add-on names are skipped, and repeats collapse in the set.
                first.drop(1).forEach { name -> AddOn.entries.firstOrNull { it.name == name }?.let(::add) }
            }
            // Only the first MB= option counts. A non-numeric value reads as 0, and negatives are
            // raised to 0.
            val mailboxes = parts.drop(1).firstOrNull { it.startsWith("MB=") }
                ?.removePrefix("MB=")?.toIntOrNull() ?: 0
            return PlanSpec(tier, addOns, mailboxes.coerceAtLeast(0), plan.trim().uppercase())
        }

        /** Builds the plan string that [parse] reads. */
        fun encode(tier: PlanTier, addOns: Set<AddOn> = emptySet(), mailboxes: Int = 0): String =
            buildString {
                append(if (tier == PlanTier.FLEET) "ENTERPRISE" else tier.name)
                // Sorting by ordinal gives one string per set, e.g. encode(PRO, {NETWORK, VESSEL},
                // 10) is "PRO+VESSEL+NETWORK;MB=10".
                addOns.sortedBy { it.ordinal }.forEach { append('+').append(it.name) }
                if (mailboxes > 0) append(";MB=").append(mailboxes)
            }
    }
}
