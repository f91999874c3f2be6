package com.dalrerio.mail.core.mail

import jakarta.mail.Flags

/**
 * Where a message stands in the user's own workflow, as a four-state cycle.
 *
 * Stored server-side as an IMAP custom keyword, never invented locally.
 */
object WorkStatus {
    const val NEW = "NEW"
    const val WAITING_US = "WAITING_US"
    const val WAITING_THEM = "WAITING_THEM"
    const val DONE = "DONE"

    val ALL = listOf(NEW, WAITING_US, WAITING_THEM, DONE)

    /**
     * A null or unknown status shows as "New".
     */
    fun label(status: String?): String = when (status) {
        WAITING_US -> "Waiting on us"
        WAITING_THEM -> "Waiting on them"
        DONE -> "Done"
        else -> "New"
    }

    /** Custom IMAP keyword stored in `Flags`. */
    fun keyword(s: String): String = "Eagle_$s"

    /**
     * NEW has no keyword: a message with no work-status keyword reads as NEW.
     */
    val KEYWORDS: List<String> = ALL.filter { it != NEW }.map { keyword(it) }

    /** Reads the work-status keyword back off a message (see [KEYWORDS]); later states win. */
    fun fromFlags(flags: Flags?): String? {
        val userFlags = flags?.userFlags ?: return null
        // DONE is checked first, so when several keywords are set the latest state in the cycle
        // wins.
        return listOf(DONE, WAITING_THEM, WAITING_US).firstOrNull { userFlags.contains(keyword(it)) }
    }
}
