/*
 * Keeps setup progress between launches by encoding a State as JSON, writing it through
 * AppData.cipher to one file in AppData.dir, and reading it back, with clear deleting that file.
 */
package com.dalrerio.mail.desktop

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * In-progress setup state persisted between launches in the app data directory.
 */
object SetupDraft {
    /**
     * Extra JSON keys are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private fun getFile(): File = File(AppData.dir, "setup-draft.json")

    @Serializable
    data class State(
        val step: String = "",
        val profile: String = "",
        val plan: String = "",
        val values: Map<String, String> = emptyMap(),
    )

    fun load(): State? = runCatching {
        // The !! turns a null read into an exception, so a missing or unreadable draft yields
        // null.
        json.decodeFromString<State>(AppData.cipher.readText(getFile())!!)
    }.getOrNull()

    fun save(s: State) = AppData.cipher.writeText(getFile(), json.encodeToString(s))
    fun clear() {
        getFile().delete()
    }
}
