package com.dalrerio.mail.core.errors

/** The areas of the error catalogue, each with a readable label. */
enum class ErrorArea(val label: String) {
    /**
     * Areas with no case in Checks.usualFor get an empty check list.
     */
    ACC("Sign-in and accounts"),
    SYN("Sync"),
    SND("Sending"),
    NET("Ship and office network"),
    SAN("Sanctions"),
    BAK("Backup and restore"),
    REC("Records"),
    LIC("Licence"),
    AI("AI assistant"),
    SET("Setup"),
    SEC("Security and sign-in to the app"),
    REF("Mail reference IDs"),
    ACK("Acknowledgements"),
    APP("App"),
}
