/*
 * Builds an Account from the add-account form, checks its login, and on success stores it. A
 * custom provider takes hosts, ports and TLS from the form, while any other provider uses its own
 * hosts and the shared port constants. The login test's outcome goes into the error state, busy is
 * cleared, and a failed save is reported as "Not saved".
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.Tls

// The account is saved only after the login check succeeds, and only
// through the admin gate.

internal suspend fun submitAccount(
    provider: Provider,
    imapPort: Int?,
    smtpPort: Int?,
    admin: AdminGate,
    email: MutableState<String>,
    imapHost: MutableState<String>,
    smtpHost: MutableState<String>,
    imapTls: MutableState<Tls>,
    smtpTls: MutableState<Tls>,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    // Read once so id, label and email all come from the same typed value.
    val typedEmail = email.value
    // Both ports must already be parsed, because a null throws here, before busy is reset.
    val account = if (provider == Provider.CUSTOM) {
        Account(
            id = typedEmail.lowercase(),
            provider = provider,
            label = typedEmail,
            email = typedEmail.lowercase(),
            imapHost = imapHost.value,
            imapPort = imapPort!!,
            smtpHost = smtpHost.value,
            smtpPort = smtpPort!!,
            imapTls = imapTls.value,
            smtpTls = smtpTls.value,
        )
    } else {
        // TLS is not passed, so Account's defaults apply.
        Account(
            id = typedEmail.lowercase(),
            provider = provider,
            label = typedEmail,
            email = typedEmail.lowercase(),
            imapHost = provider.imapHost,
            imapPort = Provider.IMAP_PORT,
            smtpHost = provider.smtpHost,
            smtpPort = Provider.SMTP_PORT,
        )
    }
    // A successful test sets error to null, which also clears any earlier message.
    error.value = runCatching { MailEngine.test(account, password.value) }
        .exceptionOrNull()
        ?.let { MailEngine.describeFor(account, it) }
    busy.value = false
    if (error.value == null) {
        // Any exception from the gate, from Accounts.add or from onDone is caught here, and onDone
        // runs only after the add returns.
        runCatching { admin.run("Adding the account ${account.email}") {
            Accounts.add(account, password.value)
            // Clear the typed password once the account is saved.
            password.value = ""
            onDone()
        } }.onFailure { error.value = "Not saved: ${MailEngine.describe(it)}" }
    }
}
