package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageSummary

import kotlinx.coroutines.CoroutineScope

/** Notes [text] in the digests under this message's key and subject. */
class FilesBandNote(
    private val m: MessageSummary,
    private val text: String,
) {
    /**
     * The result is passed straight through from the digests' note call.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        Files.digests.note(Files.keyOf(m), m.subject, text)
}
