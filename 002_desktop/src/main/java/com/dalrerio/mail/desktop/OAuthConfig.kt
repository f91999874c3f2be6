package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.OAuthProvider
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.Tls
import java.util.Properties

/**
 * OAuth client IDs come from configuration, not from the code. When one is
 * unset, the matching OAuth provider is reported as unavailable.
 *
 * Microsoft client ID resolution:
 *   1. JVM system property:  -Deaglemail.microsoft.client=...
 *   2. bundled resource  oauth-clients.properties (key "microsoft").
 */
object OAuthConfig {
    /** Microsoft identity platform client ID. */
    val microsoftClientId: String = System.getProperty("eaglemail.microsoft.client", "").ifBlank {
        // Any read or parse failure yields "" rather than an exception during object init, so
        // Microsoft then counts as unconfigured.
        runCatching {
            // A missing resource leaves the properties empty, so getProperty returns null and
            // orEmpty turns it into "".
            Properties().also { p ->
                OAuthConfig::class.java.getResourceAsStream("/oauth-clients.properties")?.use(p::load)
            }.getProperty("microsoft").orEmpty().trim()
        }.getOrDefault("")
    }

    /**
     * Google client ID, taken from the JVM system property:
     *   -Deaglemail.google.client=...
     */
    val googleClientId: String = System.getProperty("eaglemail.google.client", "")

    /** Live provider for [p], or null when not configured / not available. */
    fun providerFor(p: Provider): OAuthProvider? = when (p) {
        // A provider is built even with an empty ID; the takeIf below decides whether it is
        // returned.
        Provider.MICROSOFT -> OAuthProvider.microsoft(microsoftClientId)
        Provider.GMAIL -> OAuthProvider.google(googleClientId)
        else -> null
    }?.let(::lab)?.takeIf { it.available }

    /**
     * On a test machine the sign-in goes to 003_testlab's OAuthLab instead of the provider:
     *   -Deaglemail.oauth.lab=http://127.0.0.1:PORT   (its /authorize and /token)
     *   -Deaglemail.oauth.lab.mail=127.0.0.1:IMAPS:SMTPS   (the lab mail servers its tokens open)
     * The client ID stays the configured one (the lab's is "lab-client").
     */
    private fun lab(p: OAuthProvider): OAuthProvider {
        val base = System.getProperty("eaglemail.oauth.lab").orEmpty().trimEnd('/').ifBlank { return p }
        val mail = System.getProperty("eaglemail.oauth.lab.mail").orEmpty().split(':')
        val host = mail.getOrNull(0)?.ifBlank { null }
        return OAuthProvider(
            p.name, "$base/authorize", "$base/token", p.clientId, p.scopes,
            host ?: p.imapHost, mail.getOrNull(1)?.toIntOrNull() ?: p.imapPort, if (host != null) Tls.SSL else p.imapTls,
            host ?: p.smtpHost, mail.getOrNull(2)?.toIntOrNull() ?: p.smtpPort, if (host != null) Tls.SSL else p.smtpTls,
            p.extraAuthParams, p.redirectHost,
        )
    }
}
