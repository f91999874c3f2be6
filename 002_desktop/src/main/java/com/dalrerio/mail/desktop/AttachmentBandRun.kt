package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

/**
 * Run an on-demand band: record a note for the action, then run the work, catching any failure.
 */
internal fun attachmentBandRun(
    what: String,
    mail: MessageSummary,
    work: () -> String,
): Result<String> = runCatching {
    // The note is recorded before the work runs, so it stays even when the work throws.
    Ai.note(what, mail.accountId, mail.subject)
    work()
}
