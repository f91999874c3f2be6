package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.organise.Rule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turn the plain words into a rule off the main thread and hand it to onEdit, or say why not. */
suspend fun runPlainWordsRule(
    words: MutableState<String>, onEdit: (Rule) -> Unit,
    problem: MutableState<String?>, working: MutableState<Boolean>,
    folders: () -> List<String>, categories: () -> List<String>,
) {
    // askRuleFromWords wraps its work in runCatching, so failures arrive here as a Result rather
    // than as a throw.
    val result = withContext(Dispatchers.IO) { askRuleFromWords(words, folders, categories) }
    result.onSuccess { made ->
        if (made != null) {
            onEdit(made)
            // The words are cleared only once a rule is made, so a failed attempt keeps them for
            // another try.
            words.value = ""
            problem.value = null
        } else problem.value = "Claude could not make a rule of it either. Build it by hand with New rule."
    }
    // Only AiException messages reach the user; any other failure shows the generic line.
    result.onFailure { problem.value = (it as? AiException)?.message ?: "AI did not work this time." }
    working.value = false
}
