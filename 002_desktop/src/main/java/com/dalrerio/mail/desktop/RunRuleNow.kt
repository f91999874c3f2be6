package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.Rule
import kotlin.Triple

/** Run a rule over the mail found for it and put the outcome, or why it failed, in the run note. */
suspend fun runRuleNow(
    rule: Rule,
    matches: List<Triple<Account, String, List<MessageSummary>>>,
    runNote: MutableState<String?>,
) {
    // Any failure becomes a note, so the run note is always set.
    runNote.value = try { Organiser.runRuleNow(rule, matches) }
        catch (t: Throwable) { "Could not run: ${MailEngine.describe(t)}" }
}
