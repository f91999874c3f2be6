/*
 * Lists every gated capability as an enum constant that pairs a display label with a PlanTier,
 * grouped by tier under Free, Pro, Business and Fleet headings. Nothing here computes access; the
 * tier is plain data read from each constant. Kotlin sets each constant's ordinal and its place in
 * entries by declaration order, so reordering or inserting constants changes both.
 */
package com.dalrerio.mail.core.plan

/**
 * Feature — every gated capability, with a display label and the tier
 * where it first appears.
 */
enum class Feature(val label: String, val tier: PlanTier) {

    // — Free —
    UNIFIED_INBOX("Unified inbox", PlanTier.FREE),
    /**
     * The constant's name is what name() returns and what valueOf matches, so renaming it affects
     * those, while editing the label only changes the shown text.
     */
    SEND_REPLY_FORWARD("Send, reply and forward", PlanTier.FREE),
    ATTACHMENTS("Attachments", PlanTier.FREE),
    SNOOZE("Snooze", PlanTier.FREE),
    SEND_LATER("Send later", PlanTier.FREE),
    OFFLINE_SEARCH("Offline search", PlanTier.FREE),
    SECURITY("Login, PIN and authenticator", PlanTier.FREE),
    DAILY_BACKUP("Daily backup", PlanTier.FREE),
    ERROR_HELP("Error codes and troubleshooting", PlanTier.FREE),

    // — Pro —
    AI_ASSISTANT("AI assistant (your own key)", PlanTier.PRO),
    RICH_TEXT("Rich text", PlanTier.PRO),
    CONVERSATIONS("Conversation view", PlanTier.PRO),
    CALENDAR("Calendar", PlanTier.PRO),
    STATEMENTS("Statements", PlanTier.PRO),
    LINK_PROFILES("Link profiles", PlanTier.PRO),
    DATA_METER("Data meter", PlanTier.PRO),
    PERSONAL_REF_IDS("Personal reference IDs and follow-ups", PlanTier.PRO),
    FULL_RESTORE_POINTS("Full restore points", PlanTier.PRO),

    // — Business —
    COMPANY_STRUCTURE("Company structure and department admins", PlanTier.BUSINESS),
    /**
     * Moving a feature to another tier only takes changing its second argument; keeping it under
     * the matching heading keeps the grouping true.
     */
    INTERNAL_MESSAGING("Internal messaging", PlanTier.BUSINESS),
    DEPARTMENT_MAILBOXES("Department mailboxes and groups", PlanTier.BUSINESS),
    CUSTOM_REF_FORMAT("Reference IDs in your own format", PlanTier.BUSINESS),
    CORRESPONDENCE_REGISTER("Correspondence register", PlanTier.BUSINESS),
    ACKNOWLEDGEMENTS("Acknowledgement tracking", PlanTier.BUSINESS),
    TEMPLATES("Templates", PlanTier.BUSINESS),
    SANCTIONS("Sanctions screening", PlanTier.BUSINESS),
    OFFICE_SETUP("Office setup", PlanTier.BUSINESS),
    PASSKEYS("Passkeys", PlanTier.BUSINESS),
    NO_DELETE("No-delete mode", PlanTier.BUSINESS),
    SHARED_DESK("Shared desk for role addresses", PlanTier.BUSINESS),
    NOON_SOF("Noon reports and SOF", PlanTier.BUSINESS),

    // — Fleet —
    EVIDENCE_PACKS("Audit evidence packs", PlanTier.FLEET),
    AUDITOR_LOGINS("Read-only auditor logins", PlanTier.FLEET),
    DPA_LINE("DPA line", PlanTier.FLEET),
    FLEET_DASHBOARD("Fleet dashboard", PlanTier.FLEET),
    MULTI_OFFICE("Several offices under one Director", PlanTier.FLEET),
    PAYMENT_SHIELD("Payment-fraud shield and wrong-recipient guard", PlanTier.FLEET),
    CLIENT_FILES("Client files", PlanTier.FLEET),
    COMMITMENTS("Commitments and ETA watch", PlanTier.FLEET),
    QUOTE_CHECK("Quote against invoice check", PlanTier.FLEET),
    LOW_DATA("Low-data mode", PlanTier.FLEET),
    LAYTIME_CLOCKS("Laytime clocks", PlanTier.FLEET),
    OFFLINE_AI("Offline AI on the PC", PlanTier.FLEET),
    SENDER_TRUST("Sender trust card", PlanTier.FLEET),
    /**
     * Kotlin allows the trailing comma after the last entry, so a new constant can be added below
     * without touching this line.
     */
    MONTHLY_REPORT("Monthly protection report", PlanTier.FLEET),
}
