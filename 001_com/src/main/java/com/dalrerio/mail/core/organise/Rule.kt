package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.serialization.Serializable

/**
 * A filter rule.
 *
 * [conditions] — all of them must match when [all] is set, otherwise any one of them.
 * [actions]    — applied when the rule matches.
 * [enabled]    — toggles the rule without deleting it.
 */
@Serializable
data class Rule(
    val id: String,
    val name: String,
    val enabled: Boolean = true,
    val all: Boolean = true,
    val conditions: List<Condition>,
    val actions: List<Action>,
    val blocks: String = "",
    val locks: String = "",
) {
    /** Evaluate the rule against a summary + body snippet. */
    fun matches(m: MessageSummary, snippet: String = ""): Boolean {
        // An empty condition list never matches; without this guard, all() on an empty list
        // returns true and the rule would fire on every message.
        if (!enabled || conditions.isEmpty()) return false
        return if (all) conditions.all { it.test(m, snippet) }
        else conditions.any { it.test(m, snippet) }
    }

    /** Human-readable one-liner: `from contains "newsletter" → Move to Archive`. */
    val summary: String
        get() {
            // The joiner mirrors matches(): "and" when every condition is required, "or"
            // otherwise.
            val cond = conditions.joinToString(if (all) " and " else " or ") {
                "${it.field.label.lowercase()} ${it.op.label} \"${it.value}\""
            }
            val acts = actions.joinToString(", ") { it.label }
            return "$cond → $acts"
        }
}
