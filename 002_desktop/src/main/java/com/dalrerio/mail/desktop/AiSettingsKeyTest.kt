package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.ClaudeCalls

/** Tests the saved key; returns the key test's message, or a prompt when no key is set. */
internal suspend fun aiSettingsKeyTest(): String {
    val already = Ai.apiKey()
    // If the key test returns null, the user still gets the paste prompt.
    if (already != null) return ClaudeCalls.testKey(already) ?: return "Paste your API key."
    return "Paste your API key."
}
