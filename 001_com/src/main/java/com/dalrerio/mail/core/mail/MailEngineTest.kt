package com.dalrerio.mail.core.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MailEngine.test(account: Account, password: String): Unit = withContext(Dispatchers.IO) {
    // Succeeds only if connecting does not throw; the store is closed at once rather than pooled.
    MailEngine.connect(account, password).close()
}
