package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.ClaudeCalls

/** Tests the saved key; returns null when it works, else the key test's reason, or a prompt when
 *  no key is set. */
internal suspend fun aiSettingsKeyTest(): String? {
    val already = Ai.apiKey() ?: return "Paste your API key."
    return ClaudeCalls.testKey(already)
}
