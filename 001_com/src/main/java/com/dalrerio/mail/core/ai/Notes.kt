package com.dalrerio.mail.core.ai

/**
 * Extraction from one mail: the plain gist, what was asked, any dates and amounts, and what was
 * replied.
 */
data class Notes(
    val gist: String,
    val asks: List<String>,
    val dates: List<String>,
    val amounts: List<String>,
    val replies: List<String>,
    /** True when the notes were produced by the AI. */
    val byAi: Boolean,
) {
    /**
     * A whitespace-only gist counts as blank. byAi plays no part, so an AI result with nothing
     * extracted is still empty.
     */
    val isEmpty: Boolean get() = gist.isBlank() && asks.isEmpty() && dates.isEmpty() && amounts.isEmpty() && replies.isEmpty()
}
