package com.dalrerio.mail.core.licence

/**
 * Domains that are not an organisation.
 *
 * A seat licence bills by domain. That is fair for "example.com" and a trap for
 * "gmail.com": the first buyer from Gmail would licence every Gmail user.
 *
 * This is a short, deliberately conservative list.
 */
object SharedProviders {

    /** Exact registrable domains. */
    private val exact = setOf(
        "gmail.com", "googlemail.com", "outlook.com", "hotmail.com", "live.com", "msn.com",
        "icloud.com", "me.com", "mac.com", "aol.com", "proton.me", "protonmail.com", "pm.me",
        "zoho.com", "zohomail.com", "zohomail.in", "yandex.com", "yandex.ru", "mail.ru",
        "gmx.com", "gmx.net", "gmx.de", "web.de", "rediffmail.com", "mail.com", "tutanota.com",
        "tuta.io", "qq.com", "163.com", "126.com", "naver.com", "fastmail.com", "inbox.com",
        "ymail.com", "rocketmail.com",
    )

    /** Families that use country suffixes: yahoo.co.uk, yahoo.de, hotmail.co.jp, ... */
    private val families = listOf("yahoo.", "hotmail.", "outlook.", "live.", "gmx.")

    fun isShared(domain: String): Boolean {
        // Accepts "@Gmail.com" as well as "gmail.com".
        val d = domain.trim().lowercase().removePrefix("@")
        if (d in exact) return true
        // A prefix match on the first label covers country variants: "yahoo.co.uk" and
        // "outlook.de" both count as shared.
        return families.any { d.startsWith(it) }
    }
}
