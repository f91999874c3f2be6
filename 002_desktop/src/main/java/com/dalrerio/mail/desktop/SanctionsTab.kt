/*
 * Enumerates the sanctions screen's six tabs, each with its display label.
 */
package com.dalrerio.mail.desktop

internal enum class SanctionsTab(val label: String) {
    CHECK("Check a party"),
    CASES("Cases"),
    WATCH("Watchlist"),
    BLOCK("Company blocklist"),
    RECORD("Screening record"),
    LISTS("Lists")
}
