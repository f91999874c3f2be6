package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

/**
 * The user's intake decisions for one account. A kind with no entry gets the default rule,
 * which is off.
 */
@Serializable
data class IntakeSettings(
    val rules: Map<IntakeKind, IntakeRule> = emptyMap(),
) {
    /**
     * A kind missing from the map gets a fresh default rule, which is off, so it is never active.
     */
    fun rule(k: IntakeKind): IntakeRule = rules[k] ?: IntakeRule()

    /** Returns a copy with [k] set to [r]. */
    fun with(k: IntakeKind, r: IntakeRule): IntakeSettings = copy(rules = rules + (k to r))

    /** Whether any kind has an active rule for this account. */
    val anyActive: Boolean
        get() = IntakeKind.entries.any { rule(it).active }
}
