/*
 * Holds one parsed report: its date, its source, and its label-value pairs in order.
 */
package com.dalrerio.mail.core.ai

data class DailyRow(val date: String = "", val from: String = "", val fields: List<Pair<String, String>> = emptyList()) {
    val isUsable get() = fields.size >= 2
    /**
     * Returns the first matching label's value, ignoring case, or an empty string when none
     * matches.
     */
    fun value(label: String): String = fields.firstOrNull { it.first.equals(label, ignoreCase = true) }?.second ?: ""
}
