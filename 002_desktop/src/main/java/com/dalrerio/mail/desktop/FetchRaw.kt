/*
 * Downloads a message's raw bytes, wrapping any failure in a Result.
 */
package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.MessageSummary

/** Fetches the raw bytes of a message. */
suspend fun fetchRaw(account: Account, message: MessageSummary): Result<ByteArray> = runCatching {
    // A missing saved password throws here, and runCatching returns that as a failure.
    val password = Accounts.password(account.id)
        ?: error("The password is not saved on this PC.")
    MailEngine.raw(account, password, message.uid, message.folder, 60000000)
}
