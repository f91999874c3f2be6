package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.ai.AiMail
import com.dalrerio.mail.core.text.Words

/** Notes the catch-up request, then asks the assistant for a catch-up of the loaded mails. */
internal fun catchUpResult(accountId: String?, full: MutableState<List<AiMail>>): Result<String> = runCatching {
    // A null account id is noted as an empty string.
    val account = accountId.orEmpty()
    val count = full.value.size
    Ai.note("catch me up", account, "${Words.n(count, "mail")}")
    // With no focus or no role, an empty role is passed.
    Ai.assistant.catchUp(full.value, role = AiDesk.myFocus()?.role.orEmpty())
}
