/*
 * Holds an OAuth sign-in service's endpoints, client id and scopes, together with the IMAP and
 * SMTP servers its tokens open; the companion builds two fixed presets from a client id given by
 * the caller.
 */
package com.dalrerio.mail.core.mail

/**
 * An OAuth 2.0 sign-in service (authorization code with PKCE) and the mail servers its
 * tokens open.
 */
class OAuthProvider(
    val name: String,
    val authorizeUrl: String,
    val tokenUrl: String,
    val clientId: String,
    val scopes: List<String>,
    val imapHost: String,
    val imapPort: Int,
    val imapTls: Tls,
    val smtpHost: String,
    val smtpPort: Int,
    val smtpTls: Tls,
    val extraAuthParams: Map<String, String> = emptyMap(),
    val redirectHost: String = "127.0.0.1",
) {
    /** Sign-in works only when this build has a client id for the service. */
    val available get() = clientId.isNotBlank()

    /**
     * Each preset takes the client id as a parameter, so passing a blank id gives a provider whose
     * available is false.
     */
    companion object {
        // Microsoft uses SSL on 993 for IMAP but STARTTLS on 587 for SMTP, and overrides the
        // redirect host with "localhost".
        fun microsoft(clientId: String) = OAuthProvider(
            "Microsoft",
            "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
            "https://login.microsoftonline.com/common/oauth2/v2.0/token",
            clientId,
            listOf(
                "https://outlook.office.com/IMAP.AccessAsUser.All", "https://outlook.office.com/SMTP.Send",
                "offline_access", "openid", "email",
            ),
            "outlook.office365.com", 993, Tls.SSL,
            "smtp.office365.com", 587, Tls.STARTTLS,
            redirectHost = "localhost",
        )

        // Google sends access_type=offline and prompt=consent through extraAuthParams, and uses
        // SSL for both servers, with SMTP on 465.
        fun google(clientId: String) = OAuthProvider(
            "Google",
            "https://accounts.google.com/o/oauth2/v2/auth",
            "https://oauth2.googleapis.com/token",
            clientId,
            listOf("https://mail.google.com/", "openid", "email"),
            "imap.gmail.com", 993, Tls.SSL,
            "smtp.gmail.com", 465, Tls.SSL,
            extraAuthParams = mapOf("access_type" to "offline", "prompt" to "consent"),
        )
    }
}
