/*
 * Sends the status on the IO dispatcher and shows the outcome in message; a thrown exception's
 * message replaces the text, possibly null.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendMailLinkStatus(office: String, message: MutableState<String?>) {
    message.value = withContext(Dispatchers.IO) {
        runCatching {
            if (MailLink.sendStatus()) "Status sent to $office." else "Not sent."
        }.getOrElse { it.message }
    }
}
