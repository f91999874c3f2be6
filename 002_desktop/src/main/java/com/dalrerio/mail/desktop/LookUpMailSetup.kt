package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState

import com.dalrerio.mail.core.mail.AutoSetup
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.Tls

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The MX lookup blocks, so the search runs on the IO dispatcher. A custom
// provider result fills in the manual server fields.

internal suspend fun lookUpMailSetup(
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    found: MutableState<AutoSetup.Found?>,
    provider: MutableState<Provider>,
    imapHost: MutableState<String>,
    imapPort: MutableState<String>,
    imapTls: MutableState<Tls>,
    smtpHost: MutableState<String>,
    smtpPort: MutableState<String>,
    smtpTls: MutableState<Tls>,
) {
    val setup = withContext(Dispatchers.IO) {
        AutoSetup.find(email.value, DesktopDns::mx)
    }
    // busy is cleared as soon as the lookup returns, whatever the result.
    busy.value = false
    when {
        setup == null ->
            error.value = "Eagle Mail couldn't tell who provides this mailbox. Choose your provider below."
        // Checked before the success branch, so this Microsoft result never reaches found or
        // provider.
        setup.provider == Provider.MICROSOFT && OAuthConfig.providerFor(Provider.MICROSOFT) == null ->
            // Microsoft accepts no app passwords, so without Microsoft sign-in
            // configured the mailbox can't be added.
            error.value = "This is an Outlook or Microsoft 365 mailbox. Microsoft sign-in is " +
                "not set up in this build yet, and Microsoft doesn't accept app passwords."
        else -> {
            // found and provider change only when the lookup gives a usable result.
            found.value = setup
            provider.value = setup.provider
            // Only a custom result overwrites the manual fields. Ports become strings because
            // those fields hold text.
            if (setup.provider == Provider.CUSTOM) {
                imapHost.value = setup.imapHost
                imapPort.value = setup.imapPort.toString()
                imapTls.value = setup.imapTls
                smtpHost.value = setup.smtpHost
                smtpPort.value = setup.smtpPort.toString()
                smtpTls.value = setup.smtpTls
            }
        }
    }
}
