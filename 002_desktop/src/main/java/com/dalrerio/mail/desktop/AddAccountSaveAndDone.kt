package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.OAuthTokens

/** Saves the account through the admin gate, then finishes. */
internal fun addAccountSaveAndDone(
    admin: AdminGate,
    result: Account,
    tokens: OAuthTokens,
    onDone: () -> Unit,
) {
    // Stored inside the admin run; onDone runs only if storing returns normally.
    admin.run("Adding the account ${result.email}") {
        Accounts.addSignedIn(result, tokens)
        onDone()
    }
}
