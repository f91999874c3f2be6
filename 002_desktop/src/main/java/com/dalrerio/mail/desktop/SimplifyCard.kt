/*
 * Logs the request through Ai.note, then has the assistant translate or simplify the mail into
 * lang on the IO dispatcher, putting a labelled result in text or a message in problem before
 * clearing working.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.AiMail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the simplify/translate off the UI thread; outcome via setters. */
suspend fun runSimplifyCard(
    tr: Boolean,
    accountId: String?,
    subject: String,
    from: String,
    body: String,
    lang: String,
    text: MutableState<Pair<String, String>?>,
    problem: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        runCatching {
            // The note is logged inside runCatching, so if it fails the failure lands in problem
            // and the assistant is never called.
            Ai.note(if (tr) "translate" else "simplify", accountId ?: "", subject)
            // For example, with tr true and lang "German", text becomes "In German" paired with
            // the translation, and with tr false it becomes "In simple German".
            if (tr) {
                Ai.assistant.translate(AiMail(from, subject, body), lang)
            } else {
                Ai.assistant.simplify(AiMail(from, subject, body), lang)
            }
        }
    }
        .onSuccess { text.value = (if (tr) "In $lang" else "In simple $lang") to it }
        .onFailure { problem.value = (it as? AiException)?.message ?: "AI did not work this time." }
    working.value = false
}
