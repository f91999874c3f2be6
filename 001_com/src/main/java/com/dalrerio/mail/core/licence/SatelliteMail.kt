package com.dalrerio.mail.core.licence

object SatelliteMail {

    /** Names of shared satellite and maritime mail services. */
    private val families = listOf(
        "amosconnect", "skyfile", "gtmailplus", "mailasail", "sailmail",
        "iridium", "myiridium", "ocens", "xgate", "dualog",
        "inmarsat", "thuraya", "stratos", "marlink", "speedcast",
        "fleetmail", "shipmail", "seamail", "satmail", "vesselmail",
        "rydex", "globalstar",
    )

    /** The service family this domain appears to belong to, or null. */
    fun lookalike(domain: String): String? {
        val d = domain.trim().lowercase().removePrefix("@")
        // At least one dot is needed because the last label is dropped as the TLD; "localhost"
        // gives null.
        if (d.isEmpty() || "." !in d) return null
        // Match each label except the TLD, whole or hyphen-separated;
        // "oldiridium.com" does not match, "iridium.marine" does.
        val labels = d.split('.').dropLast(1)
        // If labels match several families, the first in list order is returned.
        return families.firstOrNull { f ->
            labels.any { it == f || it.startsWith("$f-") || it.endsWith("-$f") }
        }
    }

    /** Warning text, or null. */
    fun warning(domain: String): String? {
        // Only whether a family matched is used, not which one.
        lookalike(domain) ?: return null
        val shown = domain.trim().lowercase().removePrefix("@")
        return "$shown looks like a shared satellite mail service: other ships use it too. " +
               "Give the ship's exact addresses instead."
    }

    const val HINT = "Your own domain (yourshipping.com) covers every address on it. " +
                     "A ship on a shared or satellite mail service needs its exact addresses."
}
