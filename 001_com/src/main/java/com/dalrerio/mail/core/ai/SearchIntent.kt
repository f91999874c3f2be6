package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.MailIndex

/**
 * What a search phrase actually means, in terms the mail index understands.
 */
data class SearchIntent(
    /** Words left over for the free-text query. */
    val words: List<String>,
    val from: String? = null,
    /** Epoch-millis bounds on the message date: [since] inclusive, [until] exclusive. */
    val since: Long? = null,
    val until: Long? = null,
    val withFiles: Boolean = false,
    val unreadOnly: Boolean = false,
    val flaggedOnly: Boolean = false,
    /** Category name, when there is one. */
    val category: String? = null,

    /** Short, human summary of what the engine made of the phrase. */
    val reading: String = "",
) {
    /**
     * The flags are OR'd, so an intent can add a restriction to the base filter but never lift
     * one. The category replaces the base one only when it is set.
     */
    fun filter(base: MailIndex.Filter): MailIndex.Filter = base.copy(
        withFiles = base.withFiles || withFiles,
        unreadOnly = base.unreadOnly || unreadOnly,
        flaggedOnly = base.flaggedOnly || flaggedOnly,
        category = category ?: base.category,
    )

    /** Whether the message date falls within the date bounds. */
    fun inDates(m: MessageSummary): Boolean {
        if (since != null && m.date < since) return false
        // A message dated exactly at until is excluded, which lets back-to-back ranges meet
        // without overlap.
        if (until != null && m.date >= until) return false
        return true
    }

    /**
     * A null from matches every message. Otherwise the match is a case-insensitive substring of
     * the display name or of the address.
     */
    fun fromMatches(m: MessageSummary): Boolean =
        from == null || m.from.contains(from, ignoreCase = true) || m.fromAddress.contains(from, ignoreCase = true)

    /** The words left over as a free-text query. */
    val query: String get() = words.joinToString(" ")
}
