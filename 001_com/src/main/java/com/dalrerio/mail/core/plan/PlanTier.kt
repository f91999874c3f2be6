package com.dalrerio.mail.core.plan

/**
 * The plan ladder, lowest first. Feature gates are `tier.atLeast(X)`, which compares
 * positions on the ladder.
 *
 * [FULL] sits above every other tier.
 */
enum class PlanTier(val label: String) {
    FREE("Free"),
    PRO("Pro"),
    BUSINESS("Business"),
    FLEET("Enterprise"),
    FULL("Full");

    /**
     * Gates compare declaration order, so reordering entries changes every atLeast check. A new
     * tier must be inserted at its rank.
     */
    fun atLeast(other: PlanTier): Boolean = ordinal >= other.ordinal

    companion object {
        /** The tier a plan string grants. */
        fun of(plan: String): PlanTier = PlanSpec.parse(plan).tier
    }
}
