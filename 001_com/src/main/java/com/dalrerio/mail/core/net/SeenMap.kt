package com.dalrerio.mail.core.net

// Insertion-ordered map that drops its oldest entry once it holds more than 5000.
class SeenMap : LinkedHashMap<String, Boolean>() {
    /**
     * Checked after each put; re-putting a key doesn't refresh its age.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 5000
}
