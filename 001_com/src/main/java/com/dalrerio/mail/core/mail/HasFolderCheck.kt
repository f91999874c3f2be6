package com.dalrerio.mail.core.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether a folder with this name exists on the server. */
suspend fun hasFolder(account: Account, password: String, name: String): Boolean = withContext(Dispatchers.IO) {
    // exists() is a server round trip and blocks, hence Dispatchers.IO.
    MailEngine.withStore(account, password) { it.getFolder(name).exists() }
}
