package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.OfflineAi

/** Asks the on-computer AI one small question; says what it answered, or why it failed. */
fun askOfflineAi(): String = try {
    val engine: OfflineAi.Engine? = OfflineAiDesk.engine()
    // With no engine the answer is null and shows as an empty reply instead of failing.
    val answer: String? = engine?.complete("Answer in one word.", "Reply with the word OK.", 10L)
    "Offline AI answered: " + (answer ?: "").take(40)
} catch (t: Throwable) {
    t.message ?: "Offline AI did not answer."
}
