package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.QuickStep

/** Runs a quick step against a set of messages. */
suspend fun runQuickStep(
    step: QuickStep,
    account: Account,
    password: String,
    rows: List<MessageSummary>,
) {
    // Rows are passed to Organiser as given, with no filtering here.
    Organiser.runStep(step, account, password, rows)
}
