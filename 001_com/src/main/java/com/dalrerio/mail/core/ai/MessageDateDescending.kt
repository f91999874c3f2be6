package com.dalrerio.mail.core.ai

import com.dalrerio.mail.core.mail.MessageSummary

import java.util.Comparator

/** Orders messages newest first, by date. */
class MessageDateDescending : Comparator<MessageSummary> {
    /**
     * b is passed before a, so later dates sort first. If a date is null, compareValues ranks it
     * lowest, so that message lands last.
     */
    override fun compare(a: MessageSummary, b: MessageSummary): Int = compareValues(b.date, a.date)
}
