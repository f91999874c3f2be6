package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.MessageDetail
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.mail.ReplyFormat

/**
 * The draft a reply opens as: to the Reply-To (else the sender), the original quoted under the new
 * text, threaded by In-Reply-To and carrying the mail's reference [token]. Reply-all copies everyone
 * else on To and Cc, leaving out this user's own addresses.
 */
internal fun replyDraft(m: MessageSummary, d: MessageDetail, body: String, replyAll: Boolean, token: String): Draft {
    val to = d.replyTo ?: d.from
    val own = Accounts.all().map { it.email.lowercase() }.toSet() + Contacts.split(to).map { it.second }
    val cc = if (!replyAll) "" else Contacts.split(listOf(d.to, d.cc).joinToString(","))
        .filter { it.second !in own }
        .distinctBy { it.second }
        .joinToString(", ") { (name, addr) -> if (name.isBlank()) addr else "$name <$addr>" }
    return Draft(
        accountId = m.accountId,
        to = to,
        cc = cc,
        subject = ReplyFormat.reSubject(d.subject),
        body = ReplyFormat.original(d.from, d.date, d.to, d.cc, d.subject, body),
        inReplyTo = m.messageId,
        ref = token,
    )
}

/** The draft a forward opens as: "Fw: " and the original under the new text, addressed to no one yet. */
internal fun forwardDraft(m: MessageSummary, from: String, body: String, ref: String): Draft = Draft(
    accountId = m.accountId,
    subject = "Fw: ${m.subject.trim()}",
    body = ReplyFormat.original(from, m.date, m.recipients.joinToString(", "), "", m.subject, body),
    ref = ref,
    forward = true,
)
