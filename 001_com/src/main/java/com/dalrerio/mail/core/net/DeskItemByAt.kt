/*
 * Orders DeskItem values ascending by their at value, using compareValues.
 */
package com.dalrerio.mail.core.net

class DeskItemByAt : Comparator<DeskItem> {
    override fun compare(a: DeskItem, b: DeskItem): Int = compareValues(a.at, b.at)
}
