package com.dalrerio.mail.desktop

// Default item key for the lazy list: no key for any item.
object DefaultItemKey : (Any?) -> Nothing? {
	/**
	 * A null key makes the lazy list fall back to position-based keys.
	 */
	override fun invoke(it: Any?): Nothing? = null
}
