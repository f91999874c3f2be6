package com.dalrerio.mail.core.ai

/** Where answers should come from. */
enum class AiSource(val label: String) {
    /**
     * label is the text shown to the user.
     */
    CLAUDE("Claude, with your own key"),
    OFFLINE("Offline AI on this PC only"),
    OFFLINE_FIRST("Offline AI first, Claude when it can't"),
}
