/*
 * Defines the fixed set of powers a Position can hold in its powers set, each paired with a
 * readable label.
 */
package com.dalrerio.mail.core.org

/** A power a position can grant; [label] is its human-readable description. */
enum class Power(val label: String) {
    /**
     * Declaration order sets each entry's ordinal and compareTo order, so inserting or reordering
     * entries changes both.
     */
    COMPANY("Company settings, licence and plans"),
    ALL_DEPARTMENTS("Manage every department"),
    OWN_DEPARTMENT("Manage their own department"),
    APPROVE_DELETIONS("Second approval for deletions"),
    RECORDS("Approve deletion of records and set legal holds"),
    AUDIT("Audit access and auditor IDs"),
    DPA("Designated Person Ashore: reads safety mail, direct line to the top"),
    SECURITY("Security register and cyber incidents"),
    PRIVATE_DATA("Sees crew personal data and HR mail"),
}
