package com.dalrerio.mail.core.ai

/** The fixed set of folders the assistant files mail into. */
enum class MailFolder(val label: String) {
    /**
     * Each folder carries a display label separate from its constant name.
     */
    BANK("Bank"), BILLS("Bills"), WORK("Work"), SHOPPING("Shopping"),
    TRAVEL("Travel"), SOCIAL("Social"), PERSONAL("Personal"), OTHER("Other"),
}
