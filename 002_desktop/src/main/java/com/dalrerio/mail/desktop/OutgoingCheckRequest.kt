package com.dalrerio.mail.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The tone catch on an outgoing mail, run off the thread that draws. A
 * failed call comes back as a failed Result. */
suspend fun outgoingCheckRequest(
    accountId: String?,
    to: String,
    body: String,
    subject: String,
): Result<List<String>> = withContext(Dispatchers.IO) {
    // Any exception, including one from the note, becomes a failed Result instead of reaching the
    // caller.
    runCatching {
        Ai.note("outgoing check", accountId ?: "", subject)
        Ai.assistant.checkOutgoing(to, subject, body)
    }
}
