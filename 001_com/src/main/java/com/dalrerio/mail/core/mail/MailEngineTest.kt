/*
 * Connects once and closes at once; any connect failure propagates.
 */
package com.dalrerio.mail.core.mail

internal suspend fun mailEngineTest(account: Account, password: String) {
    MailEngine.connect(account, password).close()
}
