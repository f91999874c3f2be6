package com.dalrerio.mail.desktop

/** The quick filters, each with its display label. */
enum class Quick(val label: String) { ALL("All"), UNREAD("Unread"), FLAGGED("Flagged"),
    /**
     * Each label is the text shown to users, separate from the constant's name.
     */
    TODAY("Today"), FILES("Has files"), TO_ME("To me"), MY_ROLE("For my role") }
