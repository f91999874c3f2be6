/*
 * Maps iCalendar PARTSTAT text to an invitation answer and its display label.
 */
package com.dalrerio.mail.core.calendar

/**
 * Antwurd op in útnûgiging; [partstat] is de PARTSTAT-wearde.
 */
enum class Answer(val partstat: String, val label: String) {
    NEEDS_ACTION("NEEDS-ACTION", "Not answered"),
    ACCEPTED("ACCEPTED", "Accepted"),
    TENTATIVE("TENTATIVE", "Tentative"),
    DECLINED("DECLINED", "Declined"),
    ;

    companion object {
        /**
         * Matching ignores case, so "accepted" gives ACCEPTED; null or unrecognised text falls
         * back to NEEDS_ACTION.
         */
        fun of(s: String?): Answer =
            entries.firstOrNull { it.partstat.equals(s, ignoreCase = true) } ?: NEEDS_ACTION
    }
}
