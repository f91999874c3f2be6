/*
 * Orders kept mails by when they were sent, earliest first.
 */
package com.dalrerio.mail.desktop

internal class SentAtComparator : Comparator<Net.Kept> {
    /**
     * Equal sentAt values give zero, so the sort decides their order.
     */
    override fun compare(a: Net.Kept, b: Net.Kept): Int = compareValues(a.mail.sentAt, b.mail.sentAt)
}
