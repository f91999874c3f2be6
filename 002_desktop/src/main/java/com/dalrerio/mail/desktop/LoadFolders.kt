package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import kotlin.coroutines.cancellation.CancellationException

/** The account's folder list, or empty if it can't be reached. */
internal suspend fun loadFolders(a: Account): List<String> {
    return try {
        // Without a saved password the server is never contacted.
        val pw = Accounts.password(a.id) ?: return emptyList()
        MailEngine.folders(a, pw)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        emptyList()
    }
}
