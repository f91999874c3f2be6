package com.dalrerio.mail.core.ai

/**
 * Declaration order sets each entry's ordinal and its natural sort order. label is the text shown
 * for the entry.
 */
enum class Category(val label: String) {
    URGENT("Needs attention"),
    NEEDS_REPLY("Waiting for your reply"),
    FYI("For your information"),
    PROMO("Newsletters and offers"),

    /** One-time passwords and sign-in codes. */
    OTP("One-time codes"),

    /** Phishing and impersonation. */
    SCAM("Looks like a scam"),
}
