/*
 * Lists the supported mail services. Each entry gives a display name, IMAP and SMTP host names, a
 * page for creating an app password, and one help sentence for the reader. CUSTOM leaves both
 * hosts blank, and its help asks the user to enter the servers. MICROSOFT and CUSTOM both have an
 * empty appPasswordUrl, so any link shown from it must allow for a missing page. Entries carry no
 * port; the companion gives the implicit-TLS ports.
 */
package com.dalrerio.mail.core.mail

/**
 * Which mail provider this is, and how to connect to it.
 */
enum class Provider(
    val displayName: String,
    val imapHost: String,
    val smtpHost: String,
    /** Where to create the provider's app password. */
    val appPasswordUrl: String,
    /** One plain sentence telling the reader what to do there. */
    val help: String,
) {
    /**
     * According to its help text, this entry needs 2-Step Verification turned on before an app
     * password can be made.
     */
    GMAIL(
        displayName = "Gmail",
        imapHost = "imap.gmail.com",
        smtpHost = "smtp.gmail.com",
        appPasswordUrl = "https://myaccount.google.com/apppasswords",
        help = "Turn on 2-Step Verification, then create an app password and paste it here.",
    ),

    YAHOO(
        displayName = "Yahoo Mail",
        imapHost = "imap.mail.yahoo.com",
        smtpHost = "smtp.mail.yahoo.com",
        appPasswordUrl = "https://login.yahoo.com/account/security",
        help = "Account security, Generate app password, then paste it here.",
    ),

    /**
     * The three regional Zoho entries differ only by their .com, .in or .eu domain. Each help text
     * tells the reader which region the account belongs to.
     */
    ZOHO(
        displayName = "Zoho Mail (zoho.com)",
        imapHost = "imap.zoho.com",
        smtpHost = "smtp.zoho.com",
        appPasswordUrl = "https://accounts.zoho.com/home#security/app_password",
        help = "In Zoho Mail settings turn on IMAP access. With 2FA on, use an app-specific password.",
    ),

    ZOHO_IN(
        displayName = "Zoho Mail (zoho.in)",
        imapHost = "imap.zoho.in",
        smtpHost = "smtp.zoho.in",
        appPasswordUrl = "https://accounts.zoho.in/home#security/app_password",
        help = "For accounts run from zoho.in, including your own domain. Turn on IMAP access in Zoho Mail settings first.",
    ),

    ZOHO_EU(
        displayName = "Zoho Mail (zoho.eu)",
        imapHost = "imap.zoho.eu",
        smtpHost = "smtp.zoho.eu",
        appPasswordUrl = "https://accounts.zoho.eu/home#security/app_password",
        help = "For accounts you sign in to at zoho.eu. Turn on IMAP access in Zoho Mail settings first.",
    ),

    /**
     * Own-domain mailboxes use the imappro and smtppro hosts instead of imap and smtp. They share
     * the app-password page of the matching regional entry.
     */
    ZOHO_DOMAIN(
        displayName = "Zoho Mail (own domain, zoho.com)",
        imapHost = "imappro.zoho.com",
        smtpHost = "smtppro.zoho.com",
        appPasswordUrl = "https://accounts.zoho.com/home#security/app_password",
        help = "For a company mailbox on your own domain, run from zoho.com. Turn on IMAP access first.",
    ),

    ZOHO_DOMAIN_IN(
        displayName = "Zoho Mail (own domain, zoho.in)",
        imapHost = "imappro.zoho.in",
        smtpHost = "smtppro.zoho.in",
        appPasswordUrl = "https://accounts.zoho.in/home#security/app_password",
        help = "For a company mailbox on your own domain, run from zoho.in (India). Turn on IMAP access first; your Zoho admin may need to allow it.",
    ),

    ZOHO_DOMAIN_EU(
        displayName = "Zoho Mail (own domain, zoho.eu)",
        imapHost = "imappro.zoho.eu",
        smtpHost = "smtppro.zoho.eu",
        appPasswordUrl = "https://accounts.zoho.eu/home#security/app_password",
        help = "For a company mailbox on your own domain, run from zoho.eu. Turn on IMAP access first.",
    ),

    /**
     * One host pair serves Outlook.com, Hotmail and Microsoft 365 mailboxes alike.
     */
    MICROSOFT(
        displayName = "Outlook / Microsoft 365",
        imapHost = "outlook.office365.com",
        smtpHost = "smtp.office365.com",
        // Microsoft accounts do not use app passwords, so there is no link to follow.
        appPasswordUrl = "",
        help = "Outlook.com, Hotmail and Microsoft 365 mailboxes sign in on Microsoft's own page; Eagle Mail never sees the password.",
    ),

    /**
     * The help names STARTTLS ports 143 and 587 as well as 993 and 465. A custom server may
     * therefore need ports other than the companion constants.
     */
    CUSTOM(
        displayName = "Other (IMAP)",
        imapHost = "",
        smtpHost = "",
        appPasswordUrl = "",
        help = "Enter your provider's IMAP and SMTP servers. Each must be encrypted: SSL/TLS (usually 993 and 465) or STARTTLS (usually 143 and 587).",
    );

    /**
     * Both constants are implicit-TLS ports. No STARTTLS port is defined here.
     */
    companion object {
        /** IMAPS. The standard port for the encrypted mailbox protocol. */
        const val IMAP_PORT = 993

        /** SMTPS. The standard port for submitting mail over TLS. */
        const val SMTP_PORT = 465
    }
}
