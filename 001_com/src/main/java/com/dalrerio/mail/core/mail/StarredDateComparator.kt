/*
 * Orders message summaries newest first by comparing b's date against a's.
 */
package com.dalrerio.mail.core.mail

class StarredDateComparator : Comparator<MessageSummary> {
    override fun compare(a: MessageSummary, b: MessageSummary): Int =
        b.date.compareTo(a.date)
}
