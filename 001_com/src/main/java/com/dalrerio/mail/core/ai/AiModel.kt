/*
 * Lists the selectable models, each pairing a model id with a label for display.
 */
package com.dalrerio.mail.core.ai

/** The two models offered. */
enum class AiModel(val id: String, val label: String) {
    FAST("claude-haiku-5-5", "Claude Haiku 5.5 (fast, cheapest)"),
    BETTER("claude-sonnet-5-5", "Claude Sonnet 5.5 (better writing)"),
}
