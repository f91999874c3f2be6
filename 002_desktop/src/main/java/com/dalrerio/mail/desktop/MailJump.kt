package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.MessageSummary

/**
 * Deep-link hand-off: ask the mailbox to open a specific message. If the message is found on
 * this device it becomes [pending]; otherwise a [search] is parked instead so the message can
 * show up in the list.
 */
object MailJump {
    var pending: MessageSummary? by mutableStateOf(null)
    var search: String? by mutableStateOf(null)

    /** Where the list should be looking. */
    var goPlace: Place? by mutableStateOf(null)

    /**
     * Open by Message-ID (+ optional subject fallback). True if a local match was found or a
     * search for [ref] was parked.
     */
    fun open(messageId: String, ref: String = ""): Boolean {
        val hit = find(messageId, ref)
        if (hit != null) {
            pending = hit
            goPlace = Place(hit.accountId, hit.folder)
            return true
        }
        // Not here: ask the list to search for the reference instead.
        if (ref.isBlank()) return false
        // A blank ref with no hit returns false above and leaves all state unchanged.
        search = ref
        goPlace = Place.ALL
        return true
    }

    /**
     * Trims before stripping brackets, so " <a@b> " and "a@b" compare equal.
     */
    private fun bare(id: String) = id.trim().removePrefix("<").removeSuffix(">")

    /**
     * Any failure reading the index gives null, so open() falls back to a search.
     */
    fun find(messageId: String, ref: String = ""): MessageSummary? = runCatching {
        val all = Organiser.index.everything().map { it.first }
        val id = bare(messageId)
        // An empty id never matches, so only the subject fallback can apply. Of all subject
        // matches, the newest by date wins.
        all.firstOrNull { id.isNotEmpty() && bare(it.messageId) == id }
            ?: ref.trim().takeIf { it.isNotEmpty() }
                ?.let { r -> all.filter { it.subject.contains(r, ignoreCase = true) }.maxByOrNull { it.date } }
    }.getOrNull()
}
