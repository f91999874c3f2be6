/*
 * Asks the assistant to fill the empty fields from the thread text, wrapping any failure in a
 * Result.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.templates.Template

/** Fills the empty form fields from the thread text. */
internal suspend fun requestFill(
    accountId: String?, template: Template,
    empty: List<String>, threadText: String,
): Result<Map<String, String>> = runCatching {
    // A null accountId is logged as an empty string.
    Ai.note("template fill", accountId.orEmpty(), template.name)
    // The thread text is passed as a single AiMail built with the template name.
    Ai.assistant.fillFromThread(empty,
        listOf(AiMail("", template.name, threadText)))
}
