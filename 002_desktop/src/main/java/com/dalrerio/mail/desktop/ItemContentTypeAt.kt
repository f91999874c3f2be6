package com.dalrerio.mail.desktop

/**
 * `contentType` for an index-based lazy list: applies [contentType] to the item at the index.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	/**
	 * This must use the same list as ItemKeyAt so that indexes line up.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
