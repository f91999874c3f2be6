package com.dalrerio.mail.core.organise

import com.dalrerio.mail.core.mail.MessageSummary

/** Sort comparator: oldest first. */
fun sortByDateAsc() = compareBy<MessageSummary> { it.date }
