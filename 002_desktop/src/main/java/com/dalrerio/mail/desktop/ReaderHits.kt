package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.sanctions.Hit

/** Run the sanctions screening over the opened mail and return its hits;
 *  empty when the screening throws. */
internal fun readerHits(m: MessageSummary, d: MessageDetail): List<Hit> = runCatching {
    // The key joins account, folder and uid, so equal uids in other folders or accounts stay
    // distinct.
    val s = "${m.accountId}|${m.folder}|${m.uid}"
    Sanctions.screenOnce(s, d.from, d.subject, d.text ?: d.html?.let { htmlAsText(it) } ?: "")
}.getOrDefault(emptyList())
