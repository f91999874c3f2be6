/*
 * Four master tabs, each carrying the fixed label shown for it.
 */
package com.dalrerio.mail.desktop

internal enum class MasterTab(val label: String) {
    APPROVALS("Waiting for approval"),
    PEOPLE("Login IDs"),
    GROUPS("Groups"),
    HUB("Hub"),
}
