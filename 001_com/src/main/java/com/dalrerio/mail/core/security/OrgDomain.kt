package com.dalrerio.mail.core.security

/**
 * Who belongs to whose organisation, from a domain.
 *
 *  - [of] collapses subdomains to the ORGANISATION domain, so
 *    `mail.acme.co.uk`, `accounts.acme.co.uk` and `hr.acme.co.uk` are one org.
 *  - [isFreeMail] says whether a domain is a personal mailbox provider.
 */
object OrgDomain {

    /** Freemail providers — addresses here are never collapsed to a shared organisation. */
    private val FREE_MAIL = setOf(
        "gmail.com", "googlemail.com", "yahoo.com", "yahoo.co.in", "yahoo.co.uk", "ymail.com",
        "rocketmail.com", "outlook.com", "hotmail.com", "live.com", "msn.com", "icloud.com",
        "me.com", "aol.com", "zohomail.com", "zohomail.in", "rediffmail.com", "proton.me",
        "protonmail.com", "gmx.com", "gmx.net", "mail.com", "yandex.com", "qq.com", "163.com",
    )

    /**
     * Two-level public suffixes where the registrable name is the *third* label
     * (`acme.co.uk`), not the second. Best-effort, not a full public suffix list.
     */
    private val SECOND_LEVEL = setOf(
        "co.in", "net.in", "org.in", "firm.in", "gen.in", "ind.in", "gov.in", "co.uk", "org.uk",
        "com.sg", "com.au", "com.my", "com.hk", "com.cn", "co.jp", "co.kr", "co.za", "com.tr",
        "com.br", "com.ph", "com.pk", "com.bd", "com.lk", "com.eg", "com.sa", "com.qa", "com.om",
        "com.kw", "co.id", "co.th", "com.vn", "com.gr", "com.cy",
    )

    /** The domain after the `@`, or the input itself if that IS a bare domain. */
    private fun domainOf(s: String): String =
        s.substringAfter('@').trim().trimEnd('.').lowercase()

    /** True for a domain that is exactly one of the freemail providers. */
    fun isFreeMail(addressOrDomain: String): Boolean = domainOf(addressOrDomain) in FREE_MAIL

    /**
     * The organisation domain for an address or bare domain: subdomains folded
     * to their registrable domain (eTLD+1), with [SECOND_LEVEL] handled.
     * `user@mail.acme.co.uk` → `acme.co.uk`. A freemail address stays whole —
     * `gmail.com` is not an organisation a person can be "from".
     */
    fun of(addressOrDomain: String): String {
        val d = domainOf(addressOrDomain)
        // A freemail address keeps its local part, so each freemail user is their own
        // organisation. A bare freemail domain falls through and comes back as the domain.
        if (d in FREE_MAIL && addressOrDomain.contains('@')) return addressOrDomain.trim().lowercase()
        // Dropping empty labels makes stray dots harmless: `a..acme.com` folds like `a.acme.com`.
        val labels = d.split('.').filter { it.isNotEmpty() }
        // Two labels or fewer come back unchanged, so a bare `co.uk` stays `co.uk` and empty input
        // gives an empty string.
        if (labels.size <= 2) return labels.joinToString(".")
        val lastTwo = labels.takeLast(2).joinToString(".")
        // For `mail.acme.co.uk` the last two labels are `co.uk`, which is listed, so the result is
        // `acme.co.uk`. `mail.acme.com` gives `acme.com`.
        return if (lastTwo in SECOND_LEVEL) labels.takeLast(3).joinToString(".") else lastTwo
    }
}
