package com.dalrerio.mail.desktop

// Tabs of the records screen. "forAuditor" marks the tabs that apply to a read-only
// auditor account.
enum class RecTab(val label: String, val forAuditor: Boolean) {
    /**
     * Only Registers, Reference trail and Evidence packs are marked true here.
     */
    REGISTERS("Registers", true),
    TRAIL("Reference trail", true),
    APPROVALS("Approvals", false),
    EVIDENCE("Evidence packs", true),
    RETENTION("Retention and holds", false),
    AUDITORS("Auditor IDs", false),
}
