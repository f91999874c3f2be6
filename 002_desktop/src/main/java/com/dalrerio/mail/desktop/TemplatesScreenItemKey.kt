package com.dalrerio.mail.desktop

/** Gives a templates LazyColumn the key of the row at an index. */
class TemplatesScreenItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
