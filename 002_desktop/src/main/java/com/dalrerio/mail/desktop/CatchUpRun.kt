/*
 * Runs the catch-up on the IO dispatcher, then puts the reply into text, or a failure message into
 * problem.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.AiMail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun catchUpRun(
    accountId: String?,
    full: MutableState<List<AiMail>>,
    text: MutableState<String?>,
    problem: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { catchUpResult(accountId, full) }.also { result ->
        result.onSuccess { text.value = it }
            .onFailure {
                // Only an AiException's own message is shown; any other failure, or one without a
                // message, gets the generic line.
                problem.value = ((it as? AiException)?.message ?: "AI did not work this time.")
            }
    }
    working.value = false
}
