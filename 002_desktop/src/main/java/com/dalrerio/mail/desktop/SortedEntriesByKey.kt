package com.dalrerio.mail.desktop

// Orders map entries by their string keys.
private class SortedEntriesByKey<T> : Comparator<Map.Entry<String, *>> {
    /**
     * Keys use String natural order, so uppercase letters sort before lowercase.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int = compareValues(a.key, b.key)
}
