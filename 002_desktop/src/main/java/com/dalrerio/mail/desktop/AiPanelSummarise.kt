/*
 * Sorts the thread by date, expands it to full mails and builds a preview of them. It then stores
 * a confirm triple; the summary runs only when that triple's action runs, and its text goes into
 * threadText.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.ai.AiGuard
import com.dalrerio.mail.core.mail.MessageSummary
import kotlinx.coroutines.CoroutineScope

/** Opens the preview/confirm gate; the summary itself only runs on confirm. */
internal suspend fun aiPanelSummarise(
    thread: List<MessageSummary>,
    threadText: MutableState<String>,
    scope: CoroutineScope,
    working: MutableState<String>,
    problem: MutableState<String>,
    accountId: String,
    subject: String,
    confirm: MutableState<Triple<AiGuard.Preview, String, () -> Unit>?>,
) {
    // Ascending by date, so the mails reach the summary in conversation order.
    val ordered = thread.sortedBy { it.date }
    val mails = AiDesk.fullMails(ordered)
    val preview = Ai.assistant.preview(mails, 1500L)
    confirm.value =
        Triple(preview, "Summarise the conversation") {
            // The action captures the same mails, so confirming summarises exactly what was
            // previewed.
            aiPanelGo(scope, working, problem, accountId, subject, "Summarising the conversation…",
                { Ai.assistant.threadSummary(mails) },
            ) { threadText.value = it }
        }
}
