/*
 * Lists five tabs, each paired with a fixed label string.
 */
package com.dalrerio.mail.desktop

internal enum class RulesTab(val label: String) {
    RULES("Rules"),
    STEPS("Quick steps"),
    CATEGORIES("Categories"),
    BLOCKED("Blocked senders"),
    INBOX("Inbox options"),
}
