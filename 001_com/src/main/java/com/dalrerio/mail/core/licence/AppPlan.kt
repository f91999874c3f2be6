/*
 * Lists the plan tiers as a serializable enum, each with a display label.
 */
package com.dalrerio.mail.core.licence

import kotlinx.serialization.Serializable

/**
 * kotlinx encodes the constant names, not the labels.
 */
@Serializable
enum class AppPlan(val label: String) {
    PRO("Pro"),
    BUSINESS("Business"),
    ENTERPRISE("Enterprise"),
    VESSEL("Vessel package");
}
