package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MessageSummary
import com.dalrerio.mail.core.organise.Rule
import kotlin.Pair
import kotlin.Triple

/** Ask what the rule would take and keep that with the rule; a failed lookup counts as no matches. */
suspend fun ruleMatchesAndStore(
    rule: Rule,
    running: MutableState<Pair<Rule, List<Triple<Account, String, List<MessageSummary>>>>?>,
    looking: MutableState<Boolean>,
) {
    // A failed lookup gives an empty list, which looks the same as a rule that takes nothing.
    val matches = runCatching { Organiser.ruleMatches(rule) }.getOrDefault(emptyList())
    // The rule is kept with its matches so they are used together.
    running.value = rule to matches
    looking.value = false
}
