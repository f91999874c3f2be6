/*
 * Performs an OAuth browser sign-in, builds an OAuth2 account from the provider's settings and the
 * mailbox the tokens name, and proves it with a mail test. A failure becomes the returned message;
 * success saves on the main dispatcher and returns null.
 */
package com.dalrerio.mail.desktop

import androidx.compose.runtime.MutableState
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.AutoSetup
import com.dalrerio.mail.core.mail.MailEngine
import com.dalrerio.mail.core.mail.OAuth
import com.dalrerio.mail.core.mail.OAuthException
import com.dalrerio.mail.core.mail.OAuthProvider
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.SignIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The whole browser sign-in: the provider's sign-in page opens in the browser, the
 * returned tokens are tested against that provider's server, then the account is
 * saved. Returns the reason it failed, or null.
 */
internal suspend fun addAccountSignIn(
    oauth: OAuthProvider,
    p: Provider,
    emailState: MutableState<String>,
    admin: AdminGate,
    onDone: () -> Unit,
): String? =
    runCatching {
        val typed = emailState.value
        // The typed text becomes the login hint only when AutoSetup.domainOf finds a domain in it.
        val hint = typed.takeIf { AutoSetup.domainOf(it) != null }.orEmpty()
        val tokens = OAuth.signIn(oauth, { openInBrowser(it) }, loginHint = hint)
        val address = tokens.email
        if (address.isBlank()) throw OAuthException("${oauth.name} did not say which mailbox this is.")

        // Id, label and email all take this lowercased form.
        val email = address.lowercase()
        val result =
            Account(
                id = email,
                provider = p,
                label = email,
                email = email,
                imapHost = oauth.imapHost,
                imapPort = oauth.imapPort,
                smtpHost = oauth.smtpHost,
                smtpPort = oauth.smtpPort,
                imapTls = oauth.imapTls,
                smtpTls = oauth.smtpTls,
                signIn = SignIn.OAUTH2,
            )
        // Prove the resulting account works before saving it.
        try {
            // A test failure is rewrapped with MailEngine's description, so onFailure returns that
            // text.
            MailEngine.test(result, tokens.accessToken)
        } catch (e: Exception) {
            throw OAuthException(MailEngine.describeFor(result, e))
        }
        // The pair carries account and tokens to onSuccess for saving.
        result to tokens
    }.onFailure { return (it as? OAuthException)?.message ?: it.message ?: MailEngine.describe(it) }
        .onSuccess { withContext(Dispatchers.Main) { addAccountSaveAndDone(admin, it.first, it.second, onDone) } }
        .let { null }
