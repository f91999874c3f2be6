package com.dalrerio.mail.desktop

/** One reminder: its [text], the [urgent] and [tertiary] flags, and what [open] does. */
internal class Reminder(val text: String, val urgent: Boolean, val tertiary: Boolean = false, val open: () -> Unit)
