package com.dalrerio.mail.core.notes

import kotlinx.serialization.Serializable

/** A sticky note, optionally about one mail (by its Message-ID). */
@Serializable
data class Note(
    val id: String = "",
    val text: String = "",
    val colour: String = NoteStore.COLOURS[0].first,
    val pinned: Boolean = false,
    val aboutMessageId: String = "",
    val created: Long = 0L,
    val updatedAt: Long = 0L,
)
