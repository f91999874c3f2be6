/*
 * Holds appearance settings as Compose state, read once from an encrypted file; set clamps,
 * publishes, then saves them.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable appearance store backed by encrypted AppData.cipher. */
object Look {
    /**
     * Declared before current, whose initialiser calls load and so needs this already set.
     */
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true; encodeDefaults = true }

    var current by mutableStateOf(load())
        private set

    private val file: java.io.File get() = java.io.File(AppData.dir, "appearance.json")

    /**
     * Any failure, including a null read, falls back to a default Appearance().
     */
    private fun load() = runCatching { json.decodeFromString(Appearance.serializer(), AppData.cipher.readText(file)!!) }.getOrDefault(Appearance())

    fun set(a: Appearance) {
        // For example, a text scale of 1.6 becomes 1.4 and 0.5 becomes 0.9.
        val clean = a.copy(textScale = a.textScale.coerceIn(0.9f, 1.4f))
        current = clean
        // A failed write is ignored, so the new value still holds for this session.
        runCatching { AppData.cipher.writeText(file, json.encodeToString(Appearance.serializer(), clean)) }
    }
}
