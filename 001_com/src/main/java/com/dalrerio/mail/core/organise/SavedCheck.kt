package com.dalrerio.mail.core.organise

import kotlinx.serialization.Serializable

/** A saved check — a quote check or a clause comparison. */
@Serializable
data class SavedCheck(
    val id: String = "",
    val kind: Kind = Kind.QUOTE,
    val title: String,
    val text: String,           // the full result
    val at: Long = 0L,
    val ref: String = ""
) {
    /**
     * Stored data holds the constant name rather than the label, so renaming a constant breaks
     * saved checks.
     */
    enum class Kind(val label: String) { QUOTE("Quote check"), CLAUSE("Clause comparison") }
}
