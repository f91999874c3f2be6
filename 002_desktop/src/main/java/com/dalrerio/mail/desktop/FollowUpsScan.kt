package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.FollowUp
import com.dalrerio.mail.core.mail.MailEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scan the sent mail of every account and surface messages that are
 * awaiting a reply. Accounts without a stored password are skipped.
 */
suspend fun scanSentMail(
    mailItems: MutableState<List<com.dalrerio.mail.core.mail.FollowUp>>,
    scanNote: MutableState<String>,
    scanning: MutableState<Boolean>,
) {
    val found = ArrayList<FollowUp>()
    var errors = 0
    for (account in Accounts.all()) {
        // A failed or null password lookup skips the account without counting it as an error.
        val pw = withContext(Dispatchers.IO) {
            runCatching { Accounts.password(account.id) }.getOrNull()
        } ?: continue
        // A failing account is counted and the scan moves on to the next one.
        try {
            found += MailEngine.followUps(account, pw)
        } catch (_: Throwable) {
            errors++
        }
    }
    // Replaces the list as a whole, only after every account has been tried.
    mailItems.value = found
    scanNote.value = "Sent mail checked: ${found.size} ${if (found.size == 1) "item" else "items"}" +
        (if (errors > 0) ", $errors account(s) could not be reached" else "") + "."
    scanning.value = false
}
