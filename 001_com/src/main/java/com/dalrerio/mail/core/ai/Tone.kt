/*
 * Each constant pairs a short display label with one plain-English instruction sentence.
 */
package com.dalrerio.mail.core.ai

/** Tone options for the reply drafter. */
enum class Tone(val label: String, val instruction: String) {
    /**
     * Sets no fixed style of its own and follows the tone of the incoming email.
     */
    DEFAULT("Normal", "Match the tone of the email you are replying to."),
    SHORT("Short", "Keep it to two or three sentences."),
    FORMAL("Formal", "Use a polite, formal, professional tone."),
    FRIENDLY("Friendly", "Use a warm, friendly, informal tone."),
    DECLINE("Decline politely", "Politely decline what is asked, without making excuses up."),
}
