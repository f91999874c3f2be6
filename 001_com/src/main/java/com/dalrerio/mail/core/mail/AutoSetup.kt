package com.dalrerio.mail.core.mail

import java.net.InetAddress

/** Finds a mailbox's provider and server settings from its address: by domain, else by the domain's MX hosts. */
object AutoSetup {

    data class Found(
        val provider: Provider,
        val imapHost: String,
        val imapPort: Int,
        val imapTls: Tls,
        val smtpHost: String,
        val smtpPort: Int,
        val smtpTls: Tls,
        val name: String,
        val appPasswordUrl: String,
        val note: String,
    )

    /** The resolvers the default MX lookup asks: the `eaglemail.dns` setting (comma-separated), none when unset. */
    var resolvers: List<InetAddress> = (System.getProperty("eaglemail.dns") ?: "").split(',')
        .map { it.trim() }.filter { it.isNotEmpty() }.map { InetAddress.getByName(it) }

    /** The domain of a plausible address, lower case; null when it isn't one. */
    fun domainOf(email: String): String? {
        val e = email.trim()
        val at = e.lastIndexOf('@')
        if (at < 1 || at == e.length - 1 || e.any { it.isWhitespace() }) return null
        val d = e.substring(at + 1).lowercase()
        return d.takeIf { '.' in it && !it.startsWith('.') && !it.endsWith('.') }
    }

    private fun byDomain(d: String): Provider? = when {
        d == "gmail.com" || d == "googlemail.com" -> Provider.GMAIL
        d == "yahoo.com" || d.startsWith("yahoo.") || d == "ymail.com" -> Provider.YAHOO
        d == "outlook.com" || d.startsWith("hotmail.") || d.startsWith("live.") || d == "msn.com" ||
            d.startsWith("outlook.") -> Provider.MICROSOFT
        d == "zoho.com" || d == "zohomail.com" -> Provider.ZOHO
        d == "zoho.in" || d == "zohomail.in" -> Provider.ZOHO_IN
        d == "zoho.eu" || d == "zohomail.eu" -> Provider.ZOHO_EU
        else -> null
    }

    private fun byMx(hosts: List<String>): Provider? {
        for (h in hosts.map { it.lowercase().trimEnd('.') }) {
            when {
                h.endsWith("google.com") || h.endsWith("googlemail.com") -> return Provider.GMAIL
                h.endsWith("mail.protection.outlook.com") -> return Provider.MICROSOFT
                h.endsWith("zoho.in") -> return Provider.ZOHO_DOMAIN_IN
                h.endsWith("zoho.eu") -> return Provider.ZOHO_DOMAIN_EU
                h.endsWith("zoho.com") -> return Provider.ZOHO_DOMAIN
                h.endsWith("yahoodns.net") -> return Provider.YAHOO
            }
        }
        return null
    }

    private fun found(p: Provider, note: String) = Found(
        p, p.imapHost, Provider.IMAP_PORT, Tls.SSL,
        p.smtpHost, if (p == Provider.MICROSOFT) 587 else Provider.SMTP_PORT,
        if (p == Provider.MICROSOFT) Tls.STARTTLS else Tls.SSL,
        p.displayName, p.appPasswordUrl, note,
    )

    /** The settings for [email], or null when neither its domain nor its MX hosts name a known provider. */
    fun find(email: String, mx: (String) -> List<String> = { MxLookup.query(it, resolvers) }): Found? {
        val d = domainOf(email) ?: return null
        byDomain(d)?.let { return found(it, "Known address: ${it.displayName}.") }
        val p = byMx(mx(d)) ?: return null
        return found(p, "Found from your domain's mail servers: ${p.displayName}.")
    }
}
