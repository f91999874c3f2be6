package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.RuleWords
import com.dalrerio.mail.core.organise.Rule

/** Ask Claude for a rule in plain words: the plain words, the folders and categories as they stand. */
suspend fun askRuleFromWords(
    words: MutableState<String>,
    folders: () -> List<String>,
    categories: () -> List<String>,
): Result<Rule?> = runCatching {
    // Both lookups fall back to an empty string, so a missing value is passed on rather than
    // stopping here.
    val account = Ai.networkAccount().orEmpty()
    // The phrase grammar reads the words first, on this PC; Claude only gets what it did not.
    RuleWords.rules(words.value, folders(), categories()) ?: run {
        // Only the first 60 characters of the words go into the note.
        Ai.note("rule from words", account, words.value.take(60))
        RuleWords.ask(
            apiKey = Ai.apiKey().orEmpty(),
            model = Ai.prefs.model,
            sentence = words.value,
            folders = folders(),
            categories = categories(),
        )
    }
}
