package com.dalrerio.mail.core.plan

object PlanGate {

    /** A feature is usable when the plan reaches its tier; a plan below the profile's minimum counts as FREE. */
    fun allows(tier: PlanTier, profile: Profile, feature: Feature): Boolean {
        // A plan below the profile's minimum drops to FREE rather than being refused, so features
        // whose tier is FREE stay usable.
        val effective = if (tier.atLeast(profile.minimumTier)) tier else PlanTier.FREE
        return effective.atLeast(feature.tier)
    }

    /** Features that switch from locked to available when a plan changes. */
    fun gained(from: PlanTier, to: PlanTier): List<Feature> =
        Feature.entries.filter { to.atLeast(it.tier) && !from.atLeast(it.tier) }

    /** Label shown on a locked control. Empty string means no badge. */
    fun badge(tier: PlanTier, profile: Profile, feature: Feature): String =
        if (allows(tier, profile, feature)) "" else maxOf(feature.tier, profile.minimumTier).label
}
