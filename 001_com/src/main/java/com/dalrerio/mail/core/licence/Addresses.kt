package com.dalrerio.mail.core.licence

/** The mail-address rule shared by the application checks and the licence issuer. */
object Addresses {
    /**
     * Exactly one "@", no whitespace, and a dot after the "@". Surrounding spaces are trimmed
     * first.
     */
    fun looksValid(value: String) = value.trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))
}
