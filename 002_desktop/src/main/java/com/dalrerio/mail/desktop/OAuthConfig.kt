package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.OAuthProvider
import com.dalrerio.mail.core.mail.Provider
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
    }?.takeIf { it.available }
}
