/*
 * Marks all mail read for each target account in turn, then writes a summary note and bumps a
 * refresh counter.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.text.Words
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun markAllReadForAccounts(
    targets: List<Account>,
    noteState: MutableState<String>,
    refreshState: MutableState<Int>,
) {
    var count = 0
    val failed = mutableListOf<String>()
    // Accounts whose password lookup yields null are skipped without counting as failures.
    targets.forEach { account ->
        val password = withContext(Dispatchers.IO) { accountPassword(account) } ?: return@forEach
        try {
            count += MailEngine.markAllRead(account, password).toInt()
        } catch (t: Throwable) {
            failed.add("${account.email}: ${MailEngine.describe(t)}")
        }
    }
    // Any single failure replaces the count, so successes on other accounts go unreported.
    noteState.value = if (failed.isEmpty()) "${Words.n(count, "mail")} marked as read"
    else "Could not finish: ${failed.joinToString("; ")}"
    refreshState.value++
}
