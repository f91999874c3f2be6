package com.dalrerio.mail.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dalrerio.mail.core.ai.AiGuard
import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.ai.AiSource
import com.dalrerio.mail.core.mail.MailEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the newest unread inbox mail of the accounts the AI may read into [full], then sets [confirm] to
 * what a catch-up would send; with nothing unread it says so instead.
 */
internal suspend fun catchUpPreview(
    full: MutableState<List<AiMail>>, confirm: MutableState<AiGuard.Preview?>, problem: MutableState<String?>, working: MutableState<Boolean>,
) {
    val unread = withContext(Dispatchers.IO) {
        Accounts.all().filter { Ai.on(it.id) }.flatMap { a ->
            val pw = Accounts.password(a.id) ?: return@flatMap emptyList()
            runCatching { MailEngine.recent(a, pw, 20) }.getOrDefault(emptyList()).filter { !it.seen }
        }.sortedByDescending { it.date }
    }
    full.value = AiDesk.fullMails(unread)
    if (full.value.isEmpty()) { problem.value = "No unread mail to catch up on."; working.value = false }
    else confirm.value = Ai.assistant.preview(full.value)
}

/** Catch me up on the Brief page: the unread mail, after the consent sheet, in a few lines by topic. */
@Composable
internal fun CatchUpCard() {
    if (!Ai.onNetwork) return
    val scope = rememberCoroutineScope()
    val full = remember { mutableStateOf<List<AiMail>>(emptyList()) }
    val text = remember { mutableStateOf<String?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<AiGuard.Preview?>(null) }
    OutlinedButton({
        working.value = true; text.value = null; problem.value = null
        scope.launch { catchUpPreview(full, confirm, problem, working) }
    }, enabled = !working.value) { Text(if (working.value) "Catching up…" else "Catch me up") }
    problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    text.value?.let { SafetyCard("Catch me up", listOf(it), danger = false) }
    confirm.value?.let { p ->
        AiConfirm(p, "catch you up on your unread mail", {
            confirm.value = null
            scope.launch { catchUpRun(Ai.networkAccount(), full, text, problem, working) }
        }, { confirm.value = null; working.value = false }, Ai.source() != AiSource.OFFLINE)
    }
}
