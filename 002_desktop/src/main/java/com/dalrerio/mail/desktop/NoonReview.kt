/*
 * Runs noonAsk and routes its outcome into state: a usable row goes to review, otherwise problem
 * gets a message, and working clears afterwards on both paths.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.AiException
import com.dalrerio.mail.core.ai.NoonRow

internal suspend fun noonReview(
    text: MutableState<String>,
    review: MutableState<NoonRow?>,
    problem: MutableState<String>,
    working: MutableState<Boolean>,
) {
    noonAsk(text)
        .onSuccess { row ->
            when {
                row.isUsable -> review.value = row
                else -> problem.value = "Claude found no report in the text."
            }
        }
        .onFailure {
            // Shows only AiException messages; any other error gets the generic line.
            problem.value = (it as? AiException)?.message
                ?: "AI did not work this time."
        }
    working.value = false
}
