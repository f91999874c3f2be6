/*
 * Orders triage items by their category's enum declaration order, ascending.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.ai.TriageItem

private class TriageCategoryComparator : Comparator<TriageItem> {
    override fun compare(a: TriageItem, b: TriageItem): Int =
        compareValues(a.category.ordinal, b.category.ordinal)
}
