package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.AttachmentMatch
import com.dalrerio.mail.core.ai.Mismatch

/** Reads the attachments that carry text and compares them with the mail's
 * text: how many could be read, and the mismatches found. */
fun netAttachmentCheck(
    files: List<Pair<String, ByteArray>>,
    mailText: String,
): Pair<Int, List<Mismatch>> {
    // The count and the comparison both use only readable files: three files, one readable, gives
    // 1.
    return AttachmentMatch.readable(files).let { it.size to AttachmentMatch.compare(mailText, it) }
}
