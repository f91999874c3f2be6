/*
 * Loads saved personal words into SpellCheck once, then adds lowercased words, rewriting the whole
 * file sorted.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.text.SpellCheck

import java.io.File

// Personal spell-check dictionary, stored through AppData's cipher.
object PersonalWords {
	private val file get() = File(AppData.dir, "words.dat")
	private var loaded = false

	@Synchronized
	fun load() {
		if (loaded) return
		// Set before reading, so a missing or unreadable file is not retried.
		loaded = true
		val text = runCatching { AppData.cipher.readText(file) }.getOrNull()
		text?.lines()?.filter { it.isNotBlank() }?.let { SpellCheck.personal.addAll(it) }
	}

	@Synchronized
	fun add(word: String) {
		load()
		val w = word.lowercase()
		SpellCheck.personal.add(w)
		// Write failures are ignored; the word stays in memory.
		runCatching { AppData.cipher.writeText(file, SpellCheck.personal.sorted().joinToString("\n")) }
	}
}
