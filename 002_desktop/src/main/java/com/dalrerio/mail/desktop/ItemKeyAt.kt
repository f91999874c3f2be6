package com.dalrerio.mail.desktop

/**
 * `key` for an index-based lazy list: applies [key] to the item at the index.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?  {
	/**
	 * The index must lie within items, or the list lookup throws.
	 */
	override fun invoke(index: Int): Any? = key(items[index])
}
