/*
 * Sorts MessageSummary items newest first by comparing their dates with the arguments swapped.
 */
package com.dalrerio.mail.core.mail

import java.util.Comparator

/** 날짜 내림차순(최신순). */
internal class DateDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val dateB = (b as MessageSummary).date
        val dateA = (a as MessageSummary).date
        // Passing b's date first reverses the natural order, so later dates sort earlier.
        return compareValues(dateB, dateA)
    }
}
