package com.dalrerio.mail.core.mail

/** Orders message summaries by date, newest first. */
class MailEngineSearchComparator<T : Any> : Comparator<T> {
    /**
     * Swapped arguments give newest first; null dates sort last.
     */
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues((b as MessageSummary).date, (a as MessageSummary).date)
}
