package com.dalrerio.mail.core.mail

/**
 * Access defaults to null, so an account can exist without a pass.
 */
data class Account(
    val id: String,
    val provider: Provider,
    val label: String,
    val email: String,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val access: Access? = null,
    /** Encryption for each leg. */
    val imapTls: Tls = Tls.SSL,
    val smtpTls: Tls = Tls.SSL,
    /** How this account authenticates. Password is the default. */
    val signIn: SignIn = SignIn.PASSWORD,
) {
    /** Protocol names — secure variants only when the leg is on SSL. */
    val imapProtocol get() = if (imapTls == Tls.SSL) "imaps" else "imap"
    /**
     * Any Tls value other than SSL gives plain "smtp", as imapProtocol does with "imap".
     */
    val smtpProtocol get() = if (smtpTls == Tls.SSL) "smtps" else "smtp"
}
