/*
 * Notes the request with any trailing ellipsis stripped, then runs block; any throw becomes a
 * failed Result.
 */
package com.dalrerio.mail.desktop

internal suspend fun aiPanelGoBlock(
    what: String, accountId: String, subject: String,
    block: () -> String,
): Result<String> = runCatching {
    Ai.note(what.removeSuffix("…"), accountId, subject)
    block()
}
