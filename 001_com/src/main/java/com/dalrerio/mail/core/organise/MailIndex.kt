package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary

/**
 * Contact history with [address], and with its organisation [org] when given, counted over the
 * mails dated before [before].
 */
fun historyOf(
    mails: Sequence<MessageSummary>,
    address: String,
    org: String = "",
    before: Long = Long.MAX_VALUE,
): MailIndex.History {
    val a = address.trim().lowercase()
    var first = 0L; var last = 0L; var n = 0
    var sent = 0; var firstSent = 0L; var orgN = 0
    val people = HashSet<String>()
    for (e in mails) {
        if (e.date >= before) continue
        // Sent mail counts only toward sent, never toward received or organisation totals.
        if (e.folder.contains("Sent", ignoreCase = true)) {
            if (e.recipients.any { it.equals(a, ignoreCase = true) }) {
                // A date of 0 counts as unknown; the earliest positive date wins.
                sent++; if (firstSent == 0L || e.date in 1..<firstSent) firstSent = e.date
            }
            continue
        }
        val fa = e.fromAddress.lowercase()
        if (fa == a) {
            n++
            if (first == 0L || e.date in 1..<first) first = e.date
            if (e.date > last) last = e.date
        }
        if (org.isNotEmpty()) {
            val d = fa.substringAfter('@')   // counts the whole organisation, not only this address
            // "mail.acme.org" matches org "acme.org"; org is compared as given against a
            // lowercased domain.
            if (d == org || d.endsWith(".$org")) {
                orgN++; people += fa
            }
        }
    }
    return MailIndex.History(first, last, n, sent, firstSent, orgN, people.size)
}
